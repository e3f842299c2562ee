/*
 * Manages a single AdMob rewarded interstitial ad for one activity and placement, forwarding its
 * load, show, click, impression, dismissal, reward and paid events to the event bus from
 * InvokerKt. load is gated by needToLoad and requests an ad asynchronously. On success the
 * callback keeps the ad in _ad and installs the full-screen and revenue listeners, which capture
 * the network alias and unit ID. show hands the held ad to the SDK, drops the reference right away
 * and marks isPlaying until a dismiss or show-failure callback clears it. The caller must call
 * load again to obtain the next ad.
 */
package com.ixtatro.ads.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.ixtatro.InvokerKt;
import com.ixtatro.ads.AdFormat;
import com.ixtatro.ads.AdLoaderState;

public class AdmobRewardedInterstitialAd {
  /**
   * Holds the loaded ad only until show is called; a null value means nothing is ready.
   */
  RewardedInterstitialAd _ad;
  /**
   * Stays true while the ad is on screen; only the dismiss and show-failure callbacks reset it.
   */
  public boolean isPlaying = false;
  private Activity _activity;
  private String _placement;
  private AdLoaderState _loaderState;
  private static final String TAG = "RewardedInterstitialAd";

  public AdmobRewardedInterstitialAd(Activity activity, String placement) {
    _activity = activity;
    _placement = placement;
    _loaderState = new AdLoaderState(10);
  }

  public void load() {
    // No request is made while an ad is held or before the loader state times out, which keeps at
    // most one request in flight per timeout period.
    if (!needToLoad()) return;
    // Recorded at request time rather than in a callback, so the timeout counts from when this
    // attempt started.
    _loaderState.lastLoadTime = System.currentTimeMillis();

    AdRequest adRequest = new AdRequest.Builder().build();

    RewardedInterstitialAd.load(
        _activity,
        _placement,
        adRequest,
        new RewardedInterstitialAdLoadCallback() {
          @Override
          public void onAdLoaded(RewardedInterstitialAd rewardedAd) {
            // These locals are captured by every listener below, so events keep reporting this
            // ad's network and unit after _ad is set to null.
            String adNetwork = AdmobNetwork.getNetworkAlias(rewardedAd.getResponseInfo());
            String adUnitID = rewardedAd.getAdUnitId();
            _ad = rewardedAd;

            _ad.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                  @Override
                  public void onAdShowedFullScreenContent() {
                    InvokerKt.getEventBus().onRewardedInterstitialAdShowed(adNetwork, adUnitID);
                  }

                  @Override
                  public void onAdImpression() {
                    InvokerKt.getEventBus()
                        .onAdImpression(
                            adNetwork,
                            adUnitID,
                            AdFormat.RewardedInterstitialAd.name(),
                            AdmobNetwork.getAdSourceId(rewardedAd.getResponseInfo()));
                  }

                  @Override
                  public void onAdClicked() {
                    InvokerKt.getEventBus().onRewardedInterstitialAdClicked(adNetwork, adUnitID);
                  }

                  @Override
                  public void onAdDismissedFullScreenContent() {
                    InvokerKt.getEventBus().onRewardedInterstitialAdDismissed(adNetwork, adUnitID);
                    isPlaying = false;
                  }

                  @Override
                  public void onAdFailedToShowFullScreenContent(AdError adError) {
                    InvokerKt.getEventBus()
                        .onRewardedInterstitialAdFailedToShow(
                            adNetwork, adUnitID, AdmobNetwork.formatError(adError));
                    isPlaying = false;
                  }
                });

            _ad.setOnPaidEventListener(
                adValue -> {
                  String precisionType =
                      AdmobNetwork.getPrecisionTypeName(adValue.getPrecisionType());
                  // getValueMicros is divided by 1000000f to report whole currency units, for
                  // example 1,200,000 micros becomes 1.2.
                  InvokerKt.getEventBus()
                      .onAdRevenue(
                          adNetwork,
                          adUnitID,
                          AdFormat.RewardedInterstitialAd.name(),
                          precisionType,
                          adValue.getCurrencyCode(),
                          adValue.getValueMicros() / 1000000f);
                });

            InvokerKt.getEventBus().onRewardedInterstitialAdLoaded(adNetwork, adUnitID);
            // Success clears the retry count built up by earlier failures.
            _loaderState.retryCount = 0;
          }

          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            String adNetwork = AdmobNetwork.getNetworkAlias(loadAdError.getResponseInfo());
            InvokerKt.getEventBus().onRewardedInterstitialAdFailedToLoad(
                adNetwork, "", AdmobNetwork.formatError(loadAdError));
            // Each failed load adds one to the retry count; only a later successful load resets
            // it.
            _loaderState.retryCount++;
          }
        });
  }

  public void show() {
    if (!isReady()) {
      Log.e(TAG, "show: ad is null.");
      return;
    }

    // Captured while _ad is still set, because the reward lambda passed to show runs after the
    // reference is cleared below.
    String adNetwork = AdmobNetwork.getNetworkAlias(_ad.getResponseInfo());
    String adUnitID = _ad.getAdUnitId();

    _ad.show(
        _activity,
        rewardItem ->
            InvokerKt.getEventBus()
                .onRewardedInterstitialAdEarnedReward(
                    adNetwork, adUnitID, rewardItem.getType(), rewardItem.getAmount()));

    // Discard current ad
    _ad = null;
    // With _ad now null, isReady returns false immediately, so a later load call can fetch the
    // next ad while this one is still playing.
    isPlaying = true;
  }

  public boolean isReady() {
    return _ad != null;
  }

  public boolean needToLoad() {
    // True only when no ad is held and the loader state reports a timeout.
    return !isReady() && _loaderState.isTimeout();
  }
}
