package com.ixtatro.ads.admob;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixtatro.InvokerKt;
import com.ixtatro.ads.AdFormat;
import com.ixtatro.ads.AdLoaderState;
import com.ixtatro.ads.BannerStyle;
import com.ixtatro.ads.UniAds;

/**
 * Wraps one banner placement. The activity and main container are static, so every banner shares
 * whichever pair was passed to the most recent constructor.
 */
public class AdmobBanner {
    private static final String TAG = "AdmobBanner";

    static Activity activity;

    static ViewGroup mainContainer;
    /**
     * Full height of the main container with no banner showing. It is measured once, before the
     * first show or close changes it, and reused after that.
     */
    private static int originalMainContainerHeight;

    /**
     * Whether a banner is currently loaded and showing.
     */
    public boolean isPlaying = false;

    AdView _banner;
    private ViewGroup _bannerContainer;
    private String _placement;
    private BannerStyle _bannerStyle;
    private AdLoaderState _loaderState;

    public AdmobBanner(Activity activity, ViewGroup mainContainer, ViewGroup bannerContainer, String placement, BannerStyle bannerStyle) {
        AdmobBanner.activity = activity;
        AdmobBanner.mainContainer = mainContainer;
        _bannerContainer = bannerContainer;
        _placement = placement;
        _bannerStyle = bannerStyle;
        // Reuses the AdLoaderState rule given 5 for how soon to retry after a load attempt.
        _loaderState = new AdLoaderState(5);
    }

    private void createBannerView() {
        _banner = new AdView(activity);
        _banner.setAdUnitId(_placement);
        // The view is added hidden and only made visible in onAdLoaded, so an empty slot never
        // shows.
        _bannerContainer.addView(_banner);
        _banner.setVisibility(View.INVISIBLE);

        // Create an ad size and set it to the AdView.
        AdSize adSize = AdmobBanner.getBannerSize(_bannerStyle);
        _banner.setAdSize(adSize);
    }

    public void load() {
        if (!needToLoad())
            return;

        // The timestamp is recorded before the request, so needToLoad stays false until the
        // timeout passes, even while this load is in flight.
        _loaderState.lastLoadTime = System.currentTimeMillis();
        createBannerView();

        AdRequest adRequest = new AdRequest.Builder().build();

        _banner.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The user is back from a tapped ad, and the banner still shows.
                Log.i(TAG, "onAdClosed");
                InvokerKt.getEventBus().onBannerClosed(getNetwork(), getPlacement());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                InvokerKt.getEventBus().onBannerFailedToLoad(getNetwork(adError), getPlacement(), AdmobNetwork.formatError(adError));
                // The failed view is removed, which leaves _banner null so needToLoad can allow a
                // retry. The network name is therefore taken from the error's response info.
                destroy();
                _loaderState.retryCount++;
                isPlaying = false;
            }

            @Override
            public void onAdOpened() {
                InvokerKt.getEventBus().onBannerOpened(getNetwork(), getPlacement());
            }

            @Override
            public void onAdLoaded() {
                AdSize adSize = _banner.getAdSize();

                int width = adSize.getWidthInPixels(activity);
                int height = adSize.getHeightInPixels(activity);

                InvokerKt.getEventBus().onBannerLoaded(getNetwork(), getPlacement(), width, height);
                _banner.setVisibility(View.VISIBLE);

                // A standalone adaptive banner that is shown shrinks the main container by the
                // banner height, so the two do not overlap.
                if (_bannerStyle.isStandaloneAdaptiveBanner() && isVisible()) {
                    updateMainContainerHeightOnBannerShow(height);
                }

                // A success resets the retry count that AdLoaderState uses.
                _loaderState.retryCount = 0;
                isPlaying = true;
            }

            @Override
            public void onAdClicked() {
                InvokerKt.getEventBus().onBannerClicked(getNetwork(), getPlacement());
            }

            @Override
            public void onAdImpression() {
                // Banner type 5 is the medium rectangle
                String adFormat = (_bannerStyle.getBannerType() == 5 ? AdFormat.MediumRectangle : AdFormat.Banner).name();
                InvokerKt.getEventBus().onAdImpression(getNetwork(), getPlacement(), adFormat, getAdSourceId());
            }
        });

        // Revenue is converted from micros to currency units: 1,500,000 becomes 1.5.
        _banner.setOnPaidEventListener(adValue -> {
            String adFormat = (_bannerStyle.getBannerType() == 5 ? AdFormat.MediumRectangle : AdFormat.Banner).name();
            String  precision = AdmobNetwork.getPrecisionTypeName(adValue.getPrecisionType());
            InvokerKt.getEventBus().onAdRevenue(getNetwork(), getPlacement(), adFormat, precision, adValue.getCurrencyCode(), adValue.getValueMicros() / (float)1e6);
        });

        _banner.loadAd(adRequest);
    }

    /**
     * Safe to call more than once; it returns early when no view exists.
     */
    public void destroy() {
        if (_banner == null)
            return;

        _bannerContainer.removeView(_banner);
        _banner.destroy();
        _banner = null;
    }

    private String getNetwork() {
        return getNetwork(null);
    }

    private String getNetwork(LoadAdError error) {
        if (_banner == null && error == null)
            return "";

        // The banner's own response info takes priority; the error's response info is used only
        // when the view is gone.
        return AdmobNetwork.getNetworkAlias(_banner == null ? error.getResponseInfo() : _banner.getResponseInfo());
    }

    private String getPlacement() {
        if (_banner == null)
            return "";

        return _banner.getAdUnitId();
    }

    private String getAdSourceId() {
        return AdmobNetwork.getAdSourceId(_banner == null ? null : _banner.getResponseInfo());
    }

    public ViewGroup getBannerContainer() {
        return _bannerContainer;
    }

    public boolean needToLoad()
    {
        // Loads only when no view exists and the AdLoaderState timeout has passed.
        return _banner == null && _loaderState.isTimeout();
    }

    /**
     * Returns true unless the banner container is gone.
     */
    public boolean isVisible() {
        return getBannerContainer().getVisibility() != View.GONE;
    }

    public void setVisible() {
        getBannerContainer().setVisibility(View.VISIBLE);

        if(_banner != null && _bannerStyle.isStandaloneAdaptiveBanner()) {
            // Restores the height reduction only when a banner view exists to supply a height.
            updateMainContainerHeightOnBannerShow(_banner.getAdSize().getHeightInPixels(activity));
        }
    }

    public void setInvisible() {
        getBannerContainer().setVisibility(View.GONE);
        if (_bannerStyle.isStandaloneAdaptiveBanner()) {
            updateMainContainerHeightOnBannerClose();
        }
    }

    private static AdSize getBannerSize(BannerStyle bannerStyle) {
        // Banner type 5 is the medium rectangle
        if (bannerStyle.getBannerType() == 5)
            return AdSize.MEDIUM_RECTANGLE;

        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics displayMetrics = UniAds.INSTANCE.getDisplayMetrics();
        // The ad width in dp is the screen width in pixels divided by the density, then scaled by
        // the ratio. For example, 1080 px / 2.625 × 1.0 gives 411 dp.
        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density * bannerStyle.getBannerScreenWidthRatio());

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Update main container height, when banner loaded.
     * @param bannerHeight banner height in pixels
     */
    public static void updateMainContainerHeightOnBannerShow(int bannerHeight) {
        // Always subtracts from the full height, so repeated shows do not subtract the banner
        // height twice.
        saveOriginalMainContainerHeight();
        updateMainContainerHeight(originalMainContainerHeight - bannerHeight);
    }

    public static void updateMainContainerHeightOnBannerClose() {
        saveOriginalMainContainerHeight();
        updateMainContainerHeight(originalMainContainerHeight);
    }

    private static void saveOriginalMainContainerHeight() {
        if (originalMainContainerHeight <= 0)
            originalMainContainerHeight = mainContainer.getMeasuredHeight();
    }

    public static void updateMainContainerHeight(int height) {
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = height;

        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }
}
