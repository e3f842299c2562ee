/*
 * Declares the callbacks for SDK start-up, user id, remote config, ad lifecycle, impression,
 * revenue and install-attribution events. Each ad-event method takes the reporting network and the
 * placement. Failure methods add a reason string. Banner loads add a width and a height. Earned
 * rewards add a currency and an amount. Revenue adds the format, a precision name, a currency and
 * a float value. Nothing here fixes an order of calls or any shared state. Those rules belong to
 * whatever implements or calls the interface.
 */
package com.ixtatro;

public interface IAppProxy {
    /**
     * Takes no arguments. It only signals that start-up has finished.
     */
    void triggerNetworkInitialized();
    void triggerUserIdAvailable(String userId);
    void triggerRemoteConfigFetched(String data);

    /**
     * The width and height describe the loaded banner. Callers choose the units.
     */
    void triggerBannerLoaded(String network, String placement, int width, int height);
    void triggerBannerFailedToLoad(String network, String placement, String reason);
    void triggerBannerOpened(String network, String placement);
    void triggerBannerClosed(String network, String placement);
    void triggerBannerClicked(String network, String placement);

    void triggerInterstitialAdLoaded(String network, String placement);
    void triggerInterstitialAdFailedToLoad(String network, String placement, String reason);
    void triggerInterstitialAdShowed(String network, String placement);
    void triggerInterstitialAdFailedToShow(String network, String placement, String reason);
    void triggerInterstitialAdClicked(String network, String placement);
    void triggerInterstitialAdDismissed(String network, String placement);

    void triggerOpenAdLoaded(String network, String placement);
    void triggerOpenAdFailedToLoad(String network, String placement, String reason);
    void triggerOpenAdShowed(String network, String placement);
    void triggerOpenAdFailedToShow(String network, String placement, String reason);
    void triggerOpenAdClicked(String network, String placement);
    void triggerOpenAdDismissed(String network, String placement);

    void triggerRewardedAdLoaded(String network, String placement);
    void triggerRewardedAdFailedToLoad(String network, String placement, String reason);
    void triggerRewardedAdShowed(String network, String placement);
    void triggerRewardedAdFailedToShow(String network, String placement, String reason);
    void triggerRewardedAdClicked(String network, String placement);
    void triggerRewardedAdDismissed(String network, String placement);
    /**
     * The reward is an int paired with a currency name, so fractional rewards cannot be expressed.
     */
    void triggerRewardedAdEarnedReward(String network, String placement, String currency, int reward);

    void triggerRewardedInterstitialAdLoaded(String network, String placement);
    void triggerRewardedInterstitialAdFailedToLoad(String network, String placement, String reason);
    void triggerRewardedInterstitialAdShowed(String network, String placement);
    void triggerRewardedInterstitialAdFailedToShow(String network, String placement, String reason);
    void triggerRewardedInterstitialAdClicked(String network, String placement);
    void triggerRewardedInterstitialAdDismissed(String network, String placement);
    void triggerRewardedInterstitialAdEarnedReward(String network, String placement, String currency, int reward);

    /**
     * The ad format travels as a plain string, not as a typed value.
     */
    void triggerAdImpression(String network, String placement, String adFormat);
    /**
     * The value is a float, so callers must convert any integer or micro units before calling.
     */
    void triggerAdRevenue(String network, String placement, String adFormat, String precision, String currency, float value);
    /**
     * Carries seven attribution strings. Callers fill each one, or leave it empty when they lack
     * the value.
     */
    void triggerMediaSourceTracked(String mediaSource, String campaignId, String campaignName, String adGroupId, String adGroupName, String creativeId, String creativeName);
}
