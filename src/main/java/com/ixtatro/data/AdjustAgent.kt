/*
 * Wraps the Adjust SDK for the app. init reads the app token and event tokens from string
 * resources, starts Adjust in production mode, forwards process resume and pause to Adjust, and
 * polls for the device ADID to hand to eventBus. Each log method picks one stored event token and
 * passes it, with key/value strings, to logEvent, which turns them into callback parameters on one
 * AdjustEvent. init must run before any log call, because the token fields stay null until then
 * and logEvent passes them to AdjustEvent unchanged.
 */
package com.ixtatro.data

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.ixtatro.IAppProxy
import com.ixtatro.R
import com.ixtatro.eventBus
import com.ixtatro.toolkit.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AdjustAgent {
    private val TAG = "AdjustAgent"

    private var appProxy: IAppProxy? = null
    private var appToken: String? = null
    private var evtABTesting: String? = null
    private var evtAdImpression: String? = null
    private var evtAdRevenue: String? = null
    private var evtGoogleConversion: String? = null
    private var evtFBDeeplink: String? = null
    private var evtIronsrcs2s: String? = null
    private var evtLevel: String? = null
    private var evtUnitys2s: String? = null
    fun init(context: Context, applicationProxy: IAppProxy) {
        appToken = context.getString(R.string.ADJUST_APP_TOKEN)
        evtABTesting = context.getString(R.string.ADJUST_EVT_ABTESTING)
        evtAdImpression = context.getString(R.string.ADJUST_EVT_AD_IMPRESSION)
        evtAdRevenue = context.getString(R.string.ADJUST_EVT_AD_REVENUE)
        evtGoogleConversion = context.getString(R.string.ADJUST_EVT_GOOGLE_CONVERSION)
        evtFBDeeplink = context.getString(R.string.ADJUST_EVT_FB_DEEPLINK)
        evtIronsrcs2s = context.getString(R.string.ADJUST_EVT_IRONSRCS2S)
        evtLevel = context.getString(R.string.ADJUST_EVT_LEVEL)
        evtUnitys2s = context.getString(R.string.ADJUST_EVT_UNITYS2S)
        appProxy = applicationProxy

        // The config is fully set up, with log level and URL strategy, before Adjust.onCreate
        // takes it. With LogLevel.ERROR, the SDK logs only errors.
        val config = AdjustConfig(context, appToken,
            AdjustConfig.ENVIRONMENT_PRODUCTION, true);

        config.setLogLevel(LogLevel.ERROR)
        config.setUrlStrategy(AdjustConfig.URL_STRATEGY_CHINA)
        Adjust.onCreate(config)

        // Forward Lifecycle events
        Utils.addIdleMainHandler {
            // The observer watches the whole process rather than one activity, so Adjust.onResume
            // and onPause follow the app as a whole moving to the foreground or background. All
            // other lifecycle events fall to the empty else branch.
            ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        Adjust.onResume()
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        Adjust.onPause()
                    }
                    else -> {

                    }
                }
            })
        }

        // Query device ADID & report, up to 20 attempts one second apart.
        val coroutineScope = CoroutineScope(Job() + Dispatchers.Default)
        // The polling runs on a new scope with its own Job on the Default dispatcher, so it is not
        // tied to any caller's lifecycle. Because ++i is checked before each try, i runs from 1 to
        // 20, giving at most 20 getAdid calls. The first non-empty ADID is sent to eventBus once
        // and ends the loop. If all 20 calls return empty, nothing is reported.
        coroutineScope.launch {
            var i = 0
            while (++i <= 20) {
                val adid = Adjust.getAdid()

                if (!Utils.isNullOrEmpty(adid)) {
                    eventBus.onUserIdAvailable(adid)
                    break
                }

                delay(1000)
            }
        }
    }

    fun logABTesting(abId: String)
    {
        logEvent(evtABTesting, "abtesting", abId)
    }

    fun logAdImpression(
        network: String,
        placement: String,
        adformat: String,
        adsourceId: String?,
    ) {
        // A null or empty adsourceId is left out entirely, so the event then carries three
        // callback parameters instead of four.
        if (adsourceId.isNullOrEmpty()) {
            logEvent(evtAdImpression,
                "network", network,
                "placement", placement,
                "adformat", adformat
            )
        } else {
            logEvent(evtAdImpression,
                "network", network,
                "placement", placement,
                "adformat", adformat,
                "adsourceId", adsourceId
            )
        }
    }

    fun logAdRevenue(
        network: String,
        placement: String,
        adformat: String,
        precisionType: String,
        currencyCode: String,
        revenue: Float,
    ) {
        // Revenue is sent as the text of Float.toString, so 0.0125f becomes the string 0.0125.
        logEvent(evtAdRevenue,
            "network", network,
            "placement", placement,
            "adformat", adformat,
            "precisionType", precisionType,
            "currencyCode", currencyCode,
            "revenue", revenue.toString()
        )
    }

    fun logGoogleConversion(conversionData: String) {
        logEvent(evtGoogleConversion, "google_conversion", conversionData)
    }

    fun logFBDeeplink(deeplinkData: String) {
        logEvent(evtFBDeeplink, "fb_deeplink", deeplinkData)
    }

    /**
     * kvArgs must alternate key and value, because they are read two at a time. For example,
     * ("network", "x", "placement", "y") gives two callback parameters. An odd count makes the
     * kvArgs[i + 1] read throw ArrayIndexOutOfBoundsException.
     */
    fun logEvent(eventToken: String?, vararg kvArgs: String) {
        val event = AdjustEvent(eventToken)
        var i = 0
        while (i < kvArgs.size) {
            event.addCallbackParameter(kvArgs[i], kvArgs[i + 1])
            i += 2
        }
        Adjust.trackEvent(event)
    }
}
