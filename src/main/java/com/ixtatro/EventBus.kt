/*
 * Receives callbacks from deep-link, attribution, ad and remote-config sources and passes them to
 * the analytics objects adjustAgent, firebaseAgent and googleTaichi and to appProxy. Each method
 * runs synchronously and calls its targets in the order written. Apart from the Google conversion
 * handler, none of them catches exceptions, so a throw from one target skips the targets after it.
 * Only deep links, Google conversions, impressions, revenue and interstitial shows reach an
 * analytics object; every other event goes straight to the matching appProxy trigger with its
 * arguments unchanged. The Google conversion path is the only one that parses data, turning a JSON
 * response into campaign fields.
 */
package com.ixtatro

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class EventBus {

    /**
     * Log tag used only by the catch block of the Google conversion handler.
     */
    private val TAG: String = "EventBus"
    /*
    *
    * Deep links
    * */
    fun onDeferredAppLinkDataFetched(targetUri: String) {
        // Deep links go to adjustAgent alone; appProxy is not told of them.
        adjustAgent.logFBDeeplink(targetUri)
    }


    /*
    * Google
    * */

    fun onGoogleConversionFirstOpenEventSent(attributed: Boolean , response: String) {
        // When attributed is false, the response is neither logged nor parsed.
        if (attributed) {
            // The raw response is logged before parsing, so it reaches adjustAgent even when the
            // JSON turns out to be malformed.
            adjustAgent.logGoogleConversion(response)

            try {
                val root = JSONObject(response)
                // A missing ad_events key throws JSONException here, and the catch below turns it
                // into a log line.
                val adEvents: JSONArray = root.getJSONArray("ad_events")
                // The last entry is used: with three ad events the index is 3 - 1 = 2. An empty
                // array gives index -1, which throws and ends in the catch.
                val data = adEvents.getJSONObject(adEvents.length() - 1)
                val campaignId: String = data.getString("campaign_id")
                val campaignName: String = data.getString("campaign_name")
                val adGroupId: String = data.getString("ad_group_id")
                val adGroupName: String = data.getString("ad_group_name")
                // getString turns a JSON null into the text "null", so that text is mapped to an
                // empty string; a missing creative_id key still throws.
                val creativeId: String =
                    if (data.getString("creative_id") == "null") "" else data.getString("creative_id")
                // creative_name is optional and defaults to empty, unlike the four campaign and ad
                // group fields, which throw when absent.
                val creativeName: String =
                    if (data.has("creative_name")) data.getString("creative_name") else ""

                // Reached only when every required field parsed; the network name is fixed to
                // Google.
                appProxy.triggerMediaSourceTracked(
                    "Google", campaignId, campaignName, adGroupId, adGroupName, creativeId, creativeName
                )
            } catch (e: Exception) {
                // Errors are logged and swallowed, so a bad response drops the media source
                // callback without failing the caller.
                Log.e(TAG, "onGoogleConversionFirstOpenEventSent: ", e)
            }
        }
    }

    /*
    *
    * Ad Networks
    * */

    fun onNetworkInitialized() {
        appProxy.triggerNetworkInitialized()
    }

    /*
    *
    * Ads
    * */

    //General

    fun onAdImpression(network: String, placement: String, adformat: String, adsourceId: String?) {
        // adsourceId may be null and goes only to adjustAgent; appProxy gets only the first three
        // arguments.
        adjustAgent.logAdImpression(network, placement, adformat, adsourceId)
        appProxy.triggerAdImpression(network, placement, adformat)
    }

    /**
     * Revenue is reported to adjustAgent, firebaseAgent and googleTaichi before the app callback, so
     * analytics see it even if the callback throws.
     */
    fun onAdRevenue(network: String, placement: String, adformat: String, precisionType: String, currencyCode: String, revenue: Float) {
        // Logs

        adjustAgent.logAdRevenue(network, placement, adformat, precisionType, currencyCode, revenue)
        // firebaseAgent receives no precisionType, and googleTaichi receives only the revenue
        // value.
        firebaseAgent.logAdImpression(network, placement, adformat, currencyCode, revenue)
        googleTaichi.logAdImpressionRevenue(revenue)

        // Callbacks

        appProxy.triggerAdRevenue(network, placement, adformat, precisionType, currencyCode, revenue)

    }


    //Banner

    fun onBannerLoaded(network: String, placement: String, pixelWidth: Int, pixelHeight: Int) {
        // Pixel sizes are passed through unchanged; this method converts nothing.
        appProxy.triggerBannerLoaded(network, placement, pixelWidth, pixelHeight)
    }

    fun onBannerFailedToLoad(network: String, placement: String, error: String) {
        appProxy.triggerBannerFailedToLoad(network, placement, error)
    }

    fun onBannerOpened(network: String, placement: String) {
        appProxy.triggerBannerOpened(network, placement)
    }

    fun onBannerClicked(network: String, placement: String) {
        appProxy.triggerBannerClicked(network, placement)
    }

    fun onBannerClosed(network: String, placement: String) {
        appProxy.triggerBannerClosed(network, placement)
    }

    //Interstitial

    fun onInterstitialAdLoaded(network: String, placement: String) {
        appProxy.triggerInterstitialAdLoaded(network, placement)
    }

    fun onInterstitialAdFailedToLoad(network: String, placement: String, error: String) {
        appProxy.triggerInterstitialAdFailedToLoad(network, placement, error)
    }

    fun onInterstitialAdShowed(network: String, placement: String) {
        // Of the show callbacks here, only the interstitial one also logs to googleTaichi, and it
        // does so before the app is told.
        googleTaichi.logInterstitialAdStarted()
        appProxy.triggerInterstitialAdShowed(network, placement)
    }

    fun onInterstitialAdFailedToShow(network: String, placement: String, error: String) {
        appProxy.triggerInterstitialAdFailedToShow(network, placement, error)
    }

    fun onInterstitialAdClicked(network: String, placement: String) {
        appProxy.triggerInterstitialAdClicked(network, placement)
    }

    fun onInterstitialAdDismissed(network: String, placement: String) {
        appProxy.triggerInterstitialAdDismissed(network, placement)
    }

    //Rewarded

    fun onRewardedAdLoaded(network: String, placement: String) {
        appProxy.triggerRewardedAdLoaded(network, placement)
    }

    fun onRewardedAdFailedToLoad(network: String, placement: String, error: String) {
        appProxy.triggerRewardedAdFailedToLoad(network, placement, error)
    }

    fun onRewardedAdShowed(network: String, placement: String) {
        appProxy.triggerRewardedAdShowed(network, placement)
    }

    fun onRewardedAdFailedToShow(network: String, placement: String, error: String) {
        appProxy.triggerRewardedAdFailedToShow(network, placement,error )
    }

    fun onRewardedAdClicked(network: String, placement: String) {
        appProxy.triggerRewardedAdClicked(network, placement)
    }

    fun onRewardedAdDismissed(network: String, placement: String) {
        appProxy.triggerRewardedAdDismissed(network, placement)
    }

    fun onRewardedAdEarnedReward(network: String, placement: String, rewardType: String, amount: Int) {
        // The reward type and amount are passed on exactly as received; this method checks
        // neither.
        appProxy.triggerRewardedAdEarnedReward(network, placement, rewardType, amount)
    }

    //Rewarded Interstitial

    fun onRewardedInterstitialAdLoaded(network: String, placement: String) {
        appProxy.triggerRewardedInterstitialAdLoaded(network, placement)
    }

    fun onRewardedInterstitialAdFailedToLoad(network: String, placement: String, error: String) {
        appProxy.triggerRewardedInterstitialAdFailedToLoad(network, placement, error)
    }

    fun onRewardedInterstitialAdShowed(network: String, placement: String) {
        appProxy.triggerRewardedInterstitialAdShowed(network, placement)
    }

    fun onRewardedInterstitialAdFailedToShow(network: String, placement: String, error: String) {
        appProxy.triggerRewardedInterstitialAdFailedToShow(network, placement,error )
    }

    fun onRewardedInterstitialAdClicked(network: String, placement: String) {
        appProxy.triggerRewardedInterstitialAdClicked(network, placement)
    }

    fun onRewardedInterstitialAdDismissed(network: String, placement: String) {
        appProxy.triggerRewardedInterstitialAdDismissed(network, placement)
    }

    fun onRewardedInterstitialAdEarnedReward(network: String, placement: String, rewardType: String, amount: Int) {
        appProxy.triggerRewardedInterstitialAdEarnedReward(network, placement, rewardType, amount)
    }

    //OpenAd
    fun onOpenAdLoaded(network: String, placement: String)
    {

        // Open ad events are plain forwarders like the banner and rewarded ones, with no analytics
        // logging.
        appProxy.triggerOpenAdLoaded(network, placement)
    }

    fun onOpenAdFailedToLoad(network: String, placement: String, error: String)
    {
        appProxy.triggerOpenAdFailedToLoad(network, placement, error)
    }

    fun onOpenAdShowed(network: String, placement: String)
    {
        appProxy.triggerOpenAdShowed(network, placement)
    }

    fun onOpenAdFailedToShow(network: String, placement: String, error: String)
    {
        appProxy.triggerOpenAdFailedToShow(network, placement, error)
    }

    fun onOpenAdClicked(network: String, placement: String)
    {

        appProxy.triggerOpenAdClicked(network, placement)
    }

    fun onOpenAdDismissed(network: String, placement: String)
    {
        appProxy.triggerOpenAdDismissed(network, placement)
    }

    /*
    * Remote Config
    * */

    fun onRemoteConfigFetched(jsonCfgs: String)
    {
        // The config arrives as a raw JSON string and this method passes it on without parsing it.
        appProxy.triggerRemoteConfigFetched(jsonCfgs)
    }

    fun onUserIdAvailable(userId: String)
    {
        appProxy.triggerUserIdAvailable(userId)
    }

}
