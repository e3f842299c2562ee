/*
 * Loads, shows and tracks one AdMob rewarded ad at a time for a given activity and placement,
 * reporting every lifecycle, reward and revenue event to the event bus obtained from InvokerKt.
 * load sends an asynchronous request only when no ad is held and the loader state reports a
 * timeout. Its success callback stores the ad in _ad and attaches the full-screen and paid-event
 * listeners. show uses up the stored ad by clearing _ad and setting isPlaying, which the dismiss
 * or show-failure callback later resets. Nothing here reloads on its own, so a new ad only arrives
 * after load is called again.
 */
package com.ixtatro.ads.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ixtatro.InvokerKt;
import com.ixtatro.ads.AdFormat;
import com.ixtatro.ads.AdLoaderState;

public class AdmobRewardedAd {
  /**
   * Non-null only between a successful load and the next show; isReady and needToLoad both depend
   * on it.
   */
  RewardedAd _ad;
  /**
   * True from show until the ad reports dismissal or a failure to show; it is public so callers
   * can poll it.
   */
  public boolean isPlaying = false;
  private Activity _activity;
  private String _placement;
  private AdLoaderState _loaderState;
  private static final String TAG = "AdmobRewardedAd";

  public AdmobRewardedAd(Activity activity, String placement) {
    _activity = activity;
    _placement = placement;
    _loaderState = new AdLoaderState(10);
  }

  public void load() {
    // Returning early prevents overlapping requests whenever an ad is already held or the loader
    // state has not timed out.
    if (!needToLoad()) return;
    // Stamped when the request is issued, before either callback can run.
    _loaderState.lastLoadTime = System.currentTimeMillis();

    AdRequest adRequest = new AdRequest.Builder().build();

    RewardedAd.load(
        _activity,
        _placement,
        adRequest,
        new RewardedAdLoadCallback() {
          @Override
          public void onAdLoaded(RewardedAd rewardedAd) {
            // Network alias and unit ID are captured once here, so every listener below reports
            // the same values even after show clears _ad.
            String adNetwork = AdmobNetwork.getNetworkAlias(rewardedAd.getResponseInfo());
            String adUnitID = rewardedAd.getAdUnitId();
            _ad = rewardedAd;

            _ad.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                  @Override
                  public void onAdShowedFullScreenContent() {
                    InvokerKt.getEventBus().onRewardedAdShowed(adNetwork, adUnitID);
                  }

                  @Override
                  public void onAdImpression() {
                    InvokerKt.getEventBus()
                        .onAdImpression(
                            adNetwork,
                            adUnitID,
                            AdFormat.RewardedAd.name(),
                            AdmobNetwork.getAdSourceId(rewardedAd.getResponseInfo()));
                  }

                  @Override
                  public void onAdClicked() {
                    InvokerKt.getEventBus().onRewardedAdClicked(adNetwork, adUnitID);
                  }

                  @Override
                  public void onAdDismissedFullScreenContent() {
                    InvokerKt.getEventBus().onRewardedAdDismissed(adNetwork, adUnitID);
                    isPlaying = false;
                  }

                  @Override
                  public void onAdFailedToShowFullScreenContent(AdError adError) {
                    InvokerKt.getEventBus()
                        .onRewardedAdFailedToShow(
                            adNetwork, adUnitID, AdmobNetwork.formatError(adError));
                    isPlaying = false;
                  }
                });

            _ad.setOnPaidEventListener(
                adValue -> {
                  String precisionType =
                      AdmobNetwork.getPrecisionTypeName(adValue.getPrecisionType());
                  // Revenue arrives in micros, and dividing by 1000000f gives currency units, so
                  // 2500 micros is reported as 0.0025.
                  InvokerKt.getEventBus()
                      .onAdRevenue(
                          adNetwork,
                          adUnitID,
                          AdFormat.RewardedAd.name(),
                          precisionType,
                          adValue.getCurrencyCode(),
                          adValue.getValueMicros() / 1000000f);
                });

            InvokerKt.getEventBus().onRewardedAdLoaded(adNetwork, adUnitID);
            // A successful load resets the retry count that failed loads increment.
            _loaderState.retryCount = 0;
          }

          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            String adNetwork = AdmobNetwork.getNetworkAlias(loadAdError.getResponseInfo());
            InvokerKt.getEventBus()
                .onRewardedAdFailedToLoad(
                    adNetwork, "", AdmobNetwork.formatError(loadAdError));
            // Incremented once per failed attempt and set back to zero by the next successful
            // load.
            _loaderState.retryCount++;
          }
        });
  }

  public void show() {
    if (!isReady()) {
      Log.e(TAG, "show: ad is null.");
      return;
    }

    // Read before _ad is cleared below, because the reward lambda runs later and could no longer
    // reach the discarded ad.
    String adNetwork = AdmobNetwork.getNetworkAlias(_ad.getResponseInfo());
    String adUnitID = _ad.getAdUnitId();

    _ad.show(
        _activity,
        rewardItem ->
            InvokerKt.getEventBus()
                .onRewardedAdEarnedReward(
                    adNetwork, adUnitID, rewardItem.getType(), rewardItem.getAmount()));

    // Discard current ad
    _ad = null;
    // Set after _ad is cleared, so isReady is already false while isPlaying stays true until a
    // dismiss or show-failure callback resets it. A new load may therefore start while this ad is
    // still on screen.
    isPlaying = true;
  }

  public boolean isReady() {
    return _ad != null;
  }

  public boolean needToLoad() {
    // Both conditions must hold: no ad is held, and the loader state reports a timeout.
    return !isReady() && _loaderState.isTimeout();
  }
}
