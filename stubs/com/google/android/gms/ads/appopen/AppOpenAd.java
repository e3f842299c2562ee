// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads.appopen;

import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class AppOpenAd extends FullScreenAd {
  private AppOpenAd(String adUnitId) {
    super(adUnitId);
  }

  public static void load(
      Context context,
      String adUnitId,
      AdRequest request,
      int orientation,
      AppOpenAdLoadCallback callback) {
    // Context, request and orientation go unused here.
    load(adUnitId, callback, () -> new AppOpenAd(adUnitId));
  }

  public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}
}
