/*
 * Loads one app open ad for a fixed ad unit and a fixed orientation, holds it until shown, and
 * forwards its lifecycle, impression and revenue events to the event bus. A load first checks
 * needToLoad, which requires that no usable ad is held and that the loader state's timeout has
 * passed. Unlike the interstitial wrapper, a held ad counts as usable only within four hours of
 * the last load start. After that, isReady turns false and a new load may replace it. Calling show
 * plays the ad and clears the reference, so each ad plays one time.
 */
package com.ixtatro.ads.admob;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.ixtatro.InvokerKt;
import com.ixtatro.ads.AdFormat;
import com.ixtatro.ads.AdLoaderState;

public class AdmobOpenAd {
    private static final String TAG = "AdmobOpenAd";

    /**
     * Whether the ad is currently showing.
     */
    public boolean isPlaying = false;

    AppOpenAd _ad;
    private final Activity _activity;
    private final String _placement;
    private final int _orientation;
    private final AdLoaderState _loaderState;

    public AdmobOpenAd(Activity activity, String placement) {
        _activity = activity;
        _placement = placement;
        // App open ad orientation: 1 = portrait, 2 = landscape
        _orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 2;
        // The loader state here gets 20, not the 5 used by the interstitial and banner wrappers.
        _loaderState = new AdLoaderState(20);
    }

    public void load() {
        if (!needToLoad())
            return;

        // This time is also the start point of the four-hour validity window used by isReady.
        _loaderState.lastLoadTime = System.currentTimeMillis();
        AdRequest adRequest = new AdRequest.Builder().build();
        // The orientation flag is passed with the request.
        AppOpenAd.load(_activity, _placement, adRequest, _orientation, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                String network = AdmobNetwork.getNetworkAlias(ad.getResponseInfo());
                // Captured as locals, so the callbacks still report them after show has cleared
                // _ad.
                String placement = ad.getAdUnitId();

                _ad = ad;
                _ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        InvokerKt.getEventBus().onOpenAdShowed(network, placement);
                    }

                    @Override
                    public void onAdImpression() {
                        // Uses the callback's ad parameter because _ad is null once the ad has
                        // been shown.
                        InvokerKt.getEventBus().onAdImpression(network, placement, AdFormat.OpenAd.name(), AdmobNetwork.getAdSourceId(ad.getResponseInfo()));
                    }

                    @Override
                    public void onAdClicked() {
                        InvokerKt.getEventBus().onOpenAdClicked(network, placement);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        InvokerKt.getEventBus().onOpenAdDismissed(network, placement);
                        isPlaying = false;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        InvokerKt.getEventBus().onOpenAdFailedToShow(network, placement, AdmobNetwork.formatError(adError));
                        isPlaying = false;
                    }
                });

                _ad.setOnPaidEventListener(adValue -> {
                    String precision = AdmobNetwork.getPrecisionTypeName(adValue.getPrecisionType());
                    // Converts micros to currency units. For example, 250,000 micros becomes 0.25.
                    InvokerKt.getEventBus().onAdRevenue(network, placement, AdFormat.OpenAd.name(), precision, adValue.getCurrencyCode(), adValue.getValueMicros() / (float)1e6);
                });

                InvokerKt.getEventBus().onOpenAdLoaded(network, placement);
                _loaderState.retryCount = 0;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String network = AdmobNetwork.getNetworkAlias(loadAdError.getResponseInfo());
                // The placement string is empty on failure, and each failure adds one to the retry
                // count below.
                InvokerKt.getEventBus().onOpenAdFailedToLoad(network, "", AdmobNetwork.formatError(loadAdError));
                _loaderState.retryCount++;
            }
        });
    }

    public void show() {
        if (!isReady()) {
            Log.e(TAG, "show: ad is null.");
            return;
        }

        _ad.show(_activity);
        // Clearing the reference before the ad closes lets needToLoad allow the next load right
        // away.
        _ad = null;
        isPlaying = true;
    }

    public boolean isReady() {
        // 1000 × 60 × 60 × 4 = 14,400,000 ms. Age is measured from the start of the load request,
        // not from when the ad finished loading.
        final long HOUR_4 = 1000 * 60 * 60 * 4; // Ad can only show within 4 hours
        return _ad != null && System.currentTimeMillis() - _loaderState.lastLoadTime < HOUR_4;
    }

    public boolean needToLoad() {
        // A held ad older than four hours counts as not ready, so a load may run. A successful
        // load then overwrites _ad.
        return !isReady() && _loaderState.isTimeout();
    }
}
