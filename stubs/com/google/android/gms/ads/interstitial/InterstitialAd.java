// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
  private InterstitialAd(String adUnitId) {
    super(adUnitId);
  }

  public static void load(
      Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
    // Context and request are ignored here.
    load(adUnitId, callback, () -> new InterstitialAd(adUnitId));
  }
}
