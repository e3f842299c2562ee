// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** A banner: a solid box of its ad size once loaded. A click opens the ad, then comes back. */
public class AdView extends View {
  private String adUnitId;
  private AdSize adSize;
  private AdListener adListener;
  private OnPaidEventListener onPaidEventListener;
  private ResponseInfo responseInfo;
  private final Runnable answer = this::answerLoad;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public AdSize getAdSize() {
    return adSize;
  }

  public void setAdListener(AdListener listener) {
    adListener = listener;
  }

  public void setOnPaidEventListener(OnPaidEventListener listener) {
    onPaidEventListener = listener;
  }

  public ResponseInfo getResponseInfo() {
    return responseInfo;
  }

  public void loadAd(AdRequest request) {
    // The request is ignored here, unlike the SDK, which sends it with the load.
    FullScreenAd.MAIN.postDelayed(answer, FullScreenAd.DELAY_MS);
  }

  /** A destroyed banner answers nothing more. */
  public void destroy() {
    FullScreenAd.MAIN.removeCallbacks(answer);
  }

  private void answerLoad() {
    LoadAdError error = FullScreenAd.checkAdUnitId(adUnitId);
    if (error != null) {
      adListener.onAdFailedToLoad(error);
      return;
    }
    responseInfo = new ResponseInfo();
    setBackgroundColor(Color.rgb(66, 133, 244));
    setOnClickListener(
        v -> {
          adListener.onAdClicked();
          adListener.onAdOpened();
          FullScreenAd.MAIN.postDelayed(adListener::onAdClosed, FullScreenAd.DELAY_MS);
        });
    adListener.onAdLoaded();
    adListener.onAdImpression();
    // This throws when no paid-event listener is set, whereas the SDK treats that listener as
    // optional.
    onPaidEventListener.onPaidEvent(FullScreenAd.earnedValue());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()));
  }
}
