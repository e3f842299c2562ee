// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;

public class MobileAds {
  private static RequestConfiguration requestConfiguration;

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    // Always reports one ready AdMob adapter, unlike the SDK's real statuses.
    AdapterStatus ready = new AdapterStatus() {};
    FullScreenAd.MAIN.post(
        () ->
            listener.onInitializationComplete(
                () -> Collections.singletonMap(ResponseInfo.ADMOB_ADAPTER, ready)));
  }

  public static void setRequestConfiguration(RequestConfiguration configuration) {
    requestConfiguration = configuration;
  }

  public static RequestConfiguration getRequestConfiguration() {
    return requestConfiguration;
  }
}
