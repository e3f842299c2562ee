package com.ixtatro.data

import com.ixtatro.getFirebaseAgent
import com.ixtatro.getGoogleConversion
import com.ixtatro.getSaver

class GoogleTaichi {
    private val TAG = "EventBus"

    /**
     * A missing counter stops the method early, so nothing is counted or sent until something else
     * stores an initial value.
     */
    fun logInterstitialAdStarted() {
        val count = getSaver().getInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT")
        if (count === null) {
            return
        }

        val nextCount = count + 1
        getSaver().setInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT", nextCount)

        getGoogleConversion().sendCustomEvent("interstitialad_started", "{\"count\": ${nextCount}}")
        getFirebaseAgent().logEvent("interstitialad_started", "count", nextCount)
    }

    /**
     * Revenue builds up across calls until the total reaches 0.003; then it is logged as a single
     * value and the cache is reset, for example 0.002 plus 0.0015 logs 0.0035.
     */
    fun logAdImpressionRevenue(revenue: Float) {
        var cache = getSaver().getFloat("TaichiTroasCache") ?: 0F

        cache = cache + revenue
        if (cache >= 0.003) {
            getFirebaseAgent().logAdImpressionRevenue(cache)
            cache = 0f
        }
        
        getSaver().setFloat("TaichiTroasCache", cache)
    }
}
