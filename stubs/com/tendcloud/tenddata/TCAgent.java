// Stand-in for the TalkingData analytics SDK, which no registry here serves: only what this plug-in
// calls. It records each event in the log under the tag TCAgent.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public class TCAgent {
  private static final String TAG = "TCAgent";

  public static void init(Context context, String appId, String channel) {
    Log.i(TAG, "init: appId=" + appId + ", channel=" + channel);
  }

  public static void onEvent(Context context, String eventId) {
    onEvent(context, eventId, null, null);
  }

  public static void onEvent(Context context, String eventId, String label) {
    onEvent(context, eventId, label, null);
  }

  public static void onEvent(Context context, String eventId, String label, Map<String, Object> params) {
    // The SDK sends events on; this stub only logs.
    Log.i(TAG, "onEvent: id=" + eventId + ", label=" + label + ", params=" + params);
  }
}
