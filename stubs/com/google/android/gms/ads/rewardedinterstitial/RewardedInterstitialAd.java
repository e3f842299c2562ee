// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class RewardedInterstitialAd extends FullScreenAd {
  private RewardedInterstitialAd(String adUnitId) {
    super(adUnitId);
  }

  public static void load(
      Context context,
      String adUnitId,
      AdRequest request,
      RewardedInterstitialAdLoadCallback callback) {
    load(adUnitId, callback, () -> new RewardedInterstitialAd(adUnitId));
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    // RewardedAd's fixed reward; the SDK grants the unit's own.
    show(activity, () -> listener.onUserEarnedReward(RewardedAd.REWARD));
  }
}
