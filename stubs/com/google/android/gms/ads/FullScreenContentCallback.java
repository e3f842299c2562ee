// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
  public void onAdClicked() {}

  public void onAdDismissedFullScreenContent() {}

  public void onAdFailedToShowFullScreenContent(AdError adError) {}

  public void onAdImpression() {}

  public void onAdShowedFullScreenContent() {}
}
