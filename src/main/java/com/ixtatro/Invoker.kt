/*
 * Exposes the top-level functions that the calling side reaches by name: one-time setup, ad
 * control, and analytics forwarding. initIxtaTro must run first, because it stores the proxy,
 * queues UniAds setup and starts the analytics agents. Enable flags and readiness checks act on
 * UniAds at once, while show, hide and destroy calls are queued through addIdleMainHandler.
 * Logging calls send the same event to several of the package-level agent singletons.
 */
package com.ixtatro

import android.app.Activity
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.View

import androidx.annotation.Keep

import com.ixtatro.ads.BannerStyle
import com.ixtatro.ads.UniAds
import com.ixtatro.data.AdjustAgent
import com.ixtatro.data.FacebookAgent
import com.ixtatro.data.FirebaseAgent
import com.ixtatro.data.GoogleConversion
import com.ixtatro.data.GoogleTaichi
import com.ixtatro.data.TalkingDataAgent
import com.ixtatro.toolkit.Reflection.invokeMethod
import com.ixtatro.toolkit.Utils.addIdleMainHandler

import java.util.Locale

val TAG = "InvokerKt"

/**
 * Lateinit, so reading it before initIxtaTro has assigned it throws
 * UninitializedPropertyAccessException.
 */
lateinit var appProxy: IAppProxy
/**
 * Set before any setup work runs, so a second call returns early even if the first call threw
 * partway through.
 */
var hasInited = false

/**
 * These are created when the file's facade class loads, but initUniData starts only six of the
 * eight: saver and the five agents other than googleTaichi.
 */
val eventBus = EventBus()
val saver = Saver()
val adjustAgent = AdjustAgent()
val facebookAgent = FacebookAgent()
val googleConversion = GoogleConversion()
val firebaseAgent = FirebaseAgent()
val talkingDataAgent = TalkingDataAgent()
val googleTaichi = GoogleTaichi()

@Keep
@Invoker
fun initIxtaTro(mainActivity: Activity, mainContent: View, applicationProxy: IAppProxy) {
    // A repeat call only logs a warning; it does not refresh the activity, view or proxy.
    if (hasInited) {
        Log.w(TAG, "initIxtaTro: Cant init multiple times")
        return
    }
    hasInited = true
    // Assigned before the ads and analytics setup, so anything those paths read through appProxy
    // is already set.
    appProxy = applicationProxy

    initUniAds(mainActivity, mainContent)

    initUniData(mainActivity, applicationProxy)

    Log.i(TAG, "initIxtaTro: OK")
}

fun initUniAds(mainActivity: Activity, mainContent: View) {
    // Entries are compared for exact equality with the upper-cased device name, so they must be
    // written in upper case. For example, "generic_x86" is matched as "GENERIC_X86".
    val blacklist =
        mainContent.resources.getStringArray(R.array.UNIADS_BLACKLIST)
    // Locale.ROOT keeps the upper-casing independent of the user's locale, so a Turkish locale
    // cannot turn "i" into a dotted capital.
    val device = Build.DEVICE.uppercase(Locale.ROOT)
    // A blacklisted device returns before UniAds.init is queued, so the ad calls below then act on
    // an uninitialised UniAds. Analytics still start, because initIxtaTro calls initUniData
    // regardless.
    if (blacklist.contains(device)) {
        Log.e(TAG, "init: Disable UniAds. $device in blacklist.")
        return
    }

    val bannerAdaptiveType = mainActivity.resources.getInteger(R.integer.BANNER_STYLE)
    // Dividing by the float 100F keeps the fraction: a resource value of 30 gives 0.3, whereas
    // integer division would give 0.
    val bannerScreenRatio = mainActivity.resources.getInteger(R.integer.BANNER_SCREEN_PERCENTAGE) / 100F
    // The resources are read now, but UniAds.init, with an adaptive banner and a medium-rectangle
    // style, runs only when the queued block executes.
    addIdleMainHandler {
        UniAds.init(mainActivity, mainContent,
                BannerStyle.newAdaptive(bannerAdaptiveType, bannerScreenRatio),
                BannerStyle.newMediumRectangle())
    }
}

fun initUniData(mainActivity: Activity, appProxy: IAppProxy) {
    // Saver is initialised before the agents, and only Adjust and Firebase also receive the proxy.
    saver.init(mainActivity)
    adjustAgent.init(mainActivity, appProxy)
    facebookAgent.init(mainActivity)
    googleConversion.init(mainActivity)
    firebaseAgent.init(mainActivity, appProxy)
    talkingDataAgent.init(mainActivity)
}

@Keep
@Invoker
fun setBannerEnable() {
    // The enable flags are written on the caller's thread, with no queuing.
    UniAds.bannerEnable = true
}

@Keep
@Invoker
fun isBannerVisible(): Boolean {
    return UniAds.isBannerVisible()
}

@Keep
@Invoker
fun showBanner() {
    // Visibility changes go through the queue, so isBannerVisible can still report the old state
    // right after this call returns.
    addIdleMainHandler {
        UniAds.setBannerVisible()
    }
}

@Keep
@Invoker
fun hideBanner() {
    addIdleMainHandler {
        UniAds.setBannerInvisible()
    }
}

@Keep
@Invoker
fun setMediumRectangleEnable() {
    UniAds.mediumRectangleEnable = true
}

@Keep
@Invoker
fun isMediumRectangleVisible(): Boolean {
    return UniAds.isMedRectVisible()
}

@Keep
@Invoker
fun showMediumRectangle() {
    addIdleMainHandler {
        // The layout is applied before the view is made visible, using UniAds' default placement.
        UniAds.setMedRectLayout()
        UniAds.setMedRectVisible()
    }
}

@Keep
@Invoker
fun showMediumRectangleWithAnchors(topAnchorMargin: Int, bottomAnchorMargin: Int, leftAnchorMargin: Int, rightAnchorMargin: Int) {
    addIdleMainHandler {
        // The margins are passed in the order top, bottom, left, right, which callers must match.
        UniAds.setMedRectLayout(topAnchorMargin, bottomAnchorMargin, leftAnchorMargin, rightAnchorMargin)
        UniAds.setMedRectVisible()
    }
}

@Keep
@Invoker
fun hideMediumRectangle() {
    addIdleMainHandler {
        UniAds.setMedRectInvisible()
    }
}

@Keep
@Invoker
fun destoryMediumRectangle() {
    // The function name is spelled as it stands and is looked up by name, so it cannot be renamed
    // without breaking callers.
    addIdleMainHandler {
        UniAds.destroyMedRect()
    }
}

@Keep
@Invoker
fun setInterstitialAdEnable() {
    UniAds.interstitialAdEnable = true
}

@Keep
@Invoker
fun isInterstitialAdReady(): Boolean {
    // This returns false while UniAds has not created the interstitial object, for example before
    // setup or on a blacklisted device.
    return UniAds.interstitialAd?.isReady() ?: false
}

@Keep
@Invoker
fun showInterstitialAd() {
    addIdleMainHandler {
        // If the ad object is still null when the block runs, the safe call skips it and nothing
        // is shown.
        UniAds.interstitialAd?.show()
    }
}

@Keep
@Invoker
fun setRewardedAdEnable() {
    UniAds.rewardedAdEnable = true
}

@Keep
@Invoker
fun isRewardedAdReady(): Boolean {
    return UniAds.rewardedAd?.isReady() ?: false
}

@Keep
@Invoker
fun showRewardedAd() {
    addIdleMainHandler {
        UniAds.rewardedAd?.show()
    }
}

@Keep
@Invoker
fun setRewardedInterstitialAdEnable() {
    UniAds.rewardedInterstitialAdEnable = true
}

@Keep
@Invoker
fun isRewardedInterstitialAdReady(): Boolean {
    return UniAds.rewardedInterstitialAd?.isReady() ?: false
}

@Keep
@Invoker
fun showRewardedInterstitialAd() {
    addIdleMainHandler {
        UniAds.rewardedInterstitialAd?.show()
    }
}

@Keep
@Invoker
fun setOpenAdEnable() {
    UniAds.openAdEnable = true
}

@Keep
@Invoker
fun isOpenAdReady(): Boolean {
    return UniAds.openAd?.isReady() ?: false
}

@Keep
@Invoker
fun showOpenAd() {
    addIdleMainHandler {
        UniAds.openAd?.show()
    }
}

@Keep
@Invoker
fun logABTesting(abId: String) {
    // The A/B id goes to Adjust, TalkingData and Firebase, but not to Facebook or Google
    // conversion tracking.
    adjustAgent.logABTesting(abId)
    talkingDataAgent.logABTesting(abId)
    firebaseAgent.logABTesting(abId)
}

@Keep
@Invoker
fun logMissionBegin(missionId: String) {
    // Mission events go only to TalkingData and Firebase.
    talkingDataAgent.onMissionBegin(missionId)
    firebaseAgent.onMissionBegin(missionId)
}

@Keep
@Invoker
fun logMissionCompleted(missionId: String) {
    talkingDataAgent.onMissionCompleted(missionId)
    firebaseAgent.onMissionCompleted(missionId)
}

@Keep
@Invoker
fun logMissionFailed(missionId: String, cause: String) {
    talkingDataAgent.onMissionFailed(missionId, cause)
    firebaseAgent.onMissionFailed(missionId, cause)
}

@Keep
@Invoker
fun logLevel(level: Int) {
    firebaseAgent.onLevelup(level)
    talkingDataAgent.setLevel(level)
}

@Keep
@Invoker
fun logEvent(eventName: String, paramName: String, paramValue: String) {
    // Each typed overload passes the value unchanged to the matching overload on both agents.
    firebaseAgent.logEvent(eventName, paramName, paramValue)
    talkingDataAgent.logEvent(eventName, paramName, paramValue)
}

@Keep
@Invoker
fun logEvent(eventName: String, paramName: String, paramValue: Int) {
    firebaseAgent.logEvent(eventName, paramName, paramValue)
    talkingDataAgent.logEvent(eventName, paramName, paramValue)
}

@Keep
@Invoker
fun logEvent(eventName: String, paramName: String, paramValue: Float) {
    firebaseAgent.logEvent(eventName, paramName, paramValue)
    talkingDataAgent.logEvent(eventName, paramName, paramValue)
}

@Keep
@Invoker
fun logEvent(eventName: String, paramName: String, paramValue: Double) {
    firebaseAgent.logEvent(eventName, paramName, paramValue)
    talkingDataAgent.logEvent(eventName, paramName, paramValue)
}

@Keep
@Invoker
fun logEvent(eventName: String, params: Map<String, Any>) {
    firebaseAgent.logEvent(eventName, params)
    talkingDataAgent.logEvent(eventName, params)
}

@Keep
@Invoker
fun logEventWithTypes(eventName: String, params: Map<String, String>, types: Map<String, String>) {
    // Each string is converted according to its declared type. For example, params {"score":"42"}
    // with types {"score":"Int32"} yields the Int 42. A missing or unknown type keeps the raw
    // string. A malformed number throws NumberFormatException. "Boolean" gives true only for
    // "true", ignoring case, and false for anything else.
    val items = mutableMapOf<String, Any>()
    for (name in params.keys) {
        val text = params[name]
        var value: Any? = text
        when (types[name]) {
            "String" -> value = text!!
            "Int32" -> value = text!!.toInt()
            "Int64" -> value = text!!.toLong()
            "Boolean" -> value = text!!.toBoolean()
            "Double" -> value = text!!.toDouble()
        }
        items[name] = value!!
    }
    // This hands off to the Map overload, so the converted values reach both Firebase and
    // TalkingData.
    logEvent(eventName, items)
}

@Keep
@Invoker
fun uploadFile(fileName: String, base64Str: String) {
    // The string is decoded with Base64.DEFAULT in memory. Input with bad padding throws
    // IllegalArgumentException before Firebase is called.
    val fileBytes = Base64.decode(base64Str, Base64.DEFAULT)
    firebaseAgent.uploadFile(fileName, fileBytes)
}

@Keep
@Invoker
fun uploadFile(filePath: String) {
    // This passes only the path, so reading the file is left to FirebaseAgent.
    firebaseAgent.uploadFile(filePath)
}

@Keep
@Invoker
fun fixBaseCameraBug(unityPlayer: View) {
    // Both calls are made by reflection in one queued block, so pause always runs immediately
    // before resume on the given view.
    addIdleMainHandler {
        invokeMethod(unityPlayer, "pause")
        invokeMethod(unityPlayer, "resume")
    }
}

/**
 * Fires every callback once with fixed placeholder values, to check the path to the engine side.
 * It needs initIxtaTro to have run first, otherwise appProxy is uninitialised and throws.
 */
fun testAndroidCallUnity() {
    Log.i(TAG, "testAndroidCallUnity")
    appProxy.triggerNetworkInitialized()
    appProxy.triggerAdImpression("network", "placement", "adformat")
    appProxy.triggerAdRevenue("network", "placement", "adformat", "precisionType", "currencyCode", 1.23F)
    appProxy.triggerBannerLoaded("network", "placement", 100, 200)
    appProxy.triggerBannerFailedToLoad("network", "placement", "error")
    appProxy.triggerBannerOpened("network", "placement")
    appProxy.triggerBannerClicked("network", "placement")
    appProxy.triggerBannerClosed("network", "placement")
    appProxy.triggerInterstitialAdLoaded("network", "placement")
    appProxy.triggerInterstitialAdFailedToLoad("network", "placement", "error")
    appProxy.triggerInterstitialAdShowed("network", "placement")
    appProxy.triggerInterstitialAdFailedToShow("network", "placement", "error")
    appProxy.triggerInterstitialAdDismissed("network", "placement")
    appProxy.triggerRewardedAdLoaded("network", "placement")
    appProxy.triggerRewardedAdFailedToLoad("network", "placement", "error")
    appProxy.triggerRewardedAdShowed("network", "placement")
    appProxy.triggerRewardedAdFailedToShow("network", "placement", "error")
    appProxy.triggerRewardedAdDismissed("network", "placement")
    appProxy.triggerRewardedAdEarnedReward("network", "placement", "rewardType", 9)
    appProxy.triggerRewardedInterstitialAdLoaded("network", "placement")
    appProxy.triggerRewardedInterstitialAdFailedToLoad("network", "placement", "error")
    appProxy.triggerRewardedInterstitialAdShowed("network", "placement")
    appProxy.triggerRewardedInterstitialAdFailedToShow("network", "placement", "error")
    appProxy.triggerRewardedInterstitialAdDismissed("network", "placement")
    appProxy.triggerRewardedInterstitialAdEarnedReward("network", "placement", "rewardType", 11)
    appProxy.triggerOpenAdLoaded("network", "placement")
    appProxy.triggerOpenAdFailedToLoad("network", "placement", "error")
    appProxy.triggerOpenAdShowed("network", "placement")
    appProxy.triggerOpenAdFailedToShow("network", "placement", "error")
    appProxy.triggerOpenAdDismissed("network", "placement")
    appProxy.triggerRemoteConfigFetched("jsonCfgs")
    appProxy.triggerUserIdAvailable("userId")
    appProxy.triggerMediaSourceTracked("mediaSource", "campaignId", "campaignName",
            "adGroupId", "adGroupName", "creativeId", "creativeName")
}

/**
 * Marks the functions that the game calls by name, so they are kept with their signatures.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class Invoker
