// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** What the four full-screen formats share: loading, showing once, and their callbacks. */
public abstract class FullScreenAd {
  static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** How long a load or a shown ad takes. */
  static final long DELAY_MS = 500;
  /** What one impression earns, in micros of USD. */
  static final long REVENUE_MICROS = 2000;

  private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

  private final String adUnitId;
  private final ResponseInfo responseInfo = new ResponseInfo();
  private FullScreenContentCallback callback;
  private OnPaidEventListener onPaidEventListener;
  private boolean shown;

  protected FullScreenAd(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  /** Answers after a short delay: the ad, or an error for an ad unit id the service refuses. */
  protected static <AdT> void load(String adUnitId, AdLoadCallback<AdT> callback, Supplier<AdT> ad) {
    MAIN.postDelayed(
        () -> {
          LoadAdError error = checkAdUnitId(adUnitId);
          if (error == null) callback.onAdLoaded(ad.get());
          else callback.onAdFailedToLoad(error);
        },
        DELAY_MS);
  }

  static LoadAdError checkAdUnitId(String adUnitId) {
    if (adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches()) return null;
    return new LoadAdError(
        AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: " + adUnitId);
  }

  static AdValue earnedValue() {
    return new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", REVENUE_MICROS);
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public ResponseInfo getResponseInfo() {
    return responseInfo;
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void setOnPaidEventListener(OnPaidEventListener listener) {
    onPaidEventListener = listener;
  }

  public void show(Activity activity) {
    show(activity, null);
  }

  /** Shows, counts the impression, pays, rewards, then the user closes the ad. */
  protected void show(Activity activity, Runnable reward) {
    if (shown) {
      MAIN.post(
          () -> callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.")));
      return;
    }
    shown = true;
    MAIN.post(
        () -> {
          // This throws without a content callback, which the SDK doesn't require.
          callback.onAdShowedFullScreenContent();
          callback.onAdImpression();
          // This throws when no paid-event listener is set, whereas the SDK treats that listener
          // as optional.
          onPaidEventListener.onPaidEvent(earnedValue());
          if (reward != null) reward.run();
          MAIN.postDelayed(callback::onAdDismissedFullScreenContent, DELAY_MS);
        });
  }
}
