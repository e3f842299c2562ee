/*
 * Loads one interstitial for a fixed ad unit, keeps it until shown, and forwards every lifecycle,
 * impression and revenue event to the event bus. A load first checks needToLoad, so it runs only
 * when no ad is held and the loader state's timeout has passed. The success callback stores the ad
 * and wires its full-screen and paid-event listeners. Calling show plays the ad and drops the
 * reference at once, so each loaded ad plays one time and the next load becomes possible. The
 * isPlaying flag is set by show and cleared by the dismiss or show-failure callback.
 */
package com.ixtatro.ads.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixtatro.InvokerKt;
import com.ixtatro.ads.AdFormat;
import com.ixtatro.ads.AdLoaderState;

public class AdmobInterstitialAd {
    private static final String TAG = "AdmobInterstitialAd";

    /**
     * Whether the ad is currently showing.
     */
    public boolean isPlaying = false;

    /**
     * Holds the loaded ad only between a successful load and the next show. Null means there is
     * nothing to show.
     */
    InterstitialAd _ad;
    private Activity _activity;
    private String _placement;
    private AdLoaderState _loaderState;

    public AdmobInterstitialAd(Activity activity, String placement) {
        _activity = activity;
        _placement = placement;
        // The number passed here configures the loader state behind isTimeout and the retry count.
        _loaderState = new AdLoaderState(5);
    }

    public void load() {
        if (!needToLoad())
            return;

        // Stamped at the start of every attempt, whether it later succeeds or fails.
        _loaderState.lastLoadTime = System.currentTimeMillis();

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(_activity,_placement, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The network and placement are captured once as locals. The callbacks below keep
                // reporting them even after show has cleared _ad.
                String network = AdmobNetwork.getNetworkAlias(interstitialAd.getResponseInfo());
                String placement = interstitialAd.getAdUnitId();

                _ad = interstitialAd;
                _ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        InvokerKt.getEventBus().onInterstitialAdShowed(network, placement);
                    }

                    @Override
                    public void onAdImpression() {
                        // Reads the response info from the callback's own ad object, because _ad
                        // is already null by the time the impression fires.
                        InvokerKt.getEventBus().onAdImpression(network, placement, AdFormat.InterstitialAd.name(), AdmobNetwork.getAdSourceId(interstitialAd.getResponseInfo()));
                    }

                    @Override
                    public void onAdClicked() {
                        InvokerKt.getEventBus().onInterstitialAdClicked(network, placement);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        InvokerKt.getEventBus().onInterstitialAdDismissed(network, placement);
                        isPlaying = false;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        InvokerKt.getEventBus().onInterstitialAdFailedToShow(network, placement, AdmobNetwork.formatError(adError));
                        isPlaying = false;
                    }
                });

                _ad.setOnPaidEventListener(adValue -> {
                    String precision = AdmobNetwork.getPrecisionTypeName(adValue.getPrecisionType());
                    // Revenue arrives in micros. For example, 1,500,000 micros becomes 1.5 in the
                    // reported currency.
                    InvokerKt.getEventBus().onAdRevenue(network, placement, AdFormat.InterstitialAd.name(), precision, adValue.getCurrencyCode(), adValue.getValueMicros() / (float)1e6);
                });

                InvokerKt.getEventBus().onInterstitialAdLoaded(network, placement);
                // A successful load clears the failure count kept in the loader state.
                _loaderState.retryCount = 0;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String network = AdmobNetwork.getNetworkAlias(loadAdError.getResponseInfo());
                // The failure event carries an empty placement string. The network comes from the
                // error's response info, or is empty when that info is missing.
                InvokerKt.getEventBus().onInterstitialAdFailedToLoad(network, "", AdmobNetwork.formatError(loadAdError));
                // Each failed load adds one to the retry count.
                _loaderState.retryCount++;
            }
        });
    }

    public void show() {
        if (!isReady())
        {
            Log.e(TAG, "show: ad is null.");
            return;
        }

        _ad.show(_activity);
        // Clearing the reference right after show makes isReady false, so the next needToLoad
        // check can allow a fresh load while this ad is still on screen.
        _ad = null;
        // Set after the show call returns. The dismiss or show-failure callback later sets it back
        // to false.
        isPlaying = true;
    }

    public boolean isReady()
    {
        return _ad != null;
    }

    public boolean needToLoad()
    {
        // Both conditions must hold: no ad is held, and the loader state reports its timeout.
        return !isReady() && _loaderState.isTimeout();
    }
}
