// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
  /** The reward set up for the stand-in's ad units. */
  public static final RewardItem REWARD = new RewardItem("coins", 10);

  private RewardedAd(String adUnitId) {
    super(adUnitId);
  }

  public static void load(
      Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
    load(adUnitId, callback, () -> new RewardedAd(adUnitId));
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    // Fixed REWARD here; the SDK grants the unit's own.
    show(activity, () -> listener.onUserEarnedReward(REWARD));
  }
}
