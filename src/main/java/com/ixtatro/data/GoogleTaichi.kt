/*
 * Forwards ad activity to the conversion and Firebase agents, counting interstitial starts and
 * batching small impression revenue.
 */
package com.ixtatro.data

import com.ixtatro.firebaseAgent
import com.ixtatro.googleConversion
import com.ixtatro.saver

class GoogleTaichi {
    private val TAG = "GoogleTaichi"

    fun logInterstitialAdStarted() {
        val count = saver.getInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT")
        // A missing key sends nothing; otherwise stored 4 becomes 5 and {"count": 5} is sent.
        if (count == null) {
            return
        }

        val nextCount = count + 1
        saver.setInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT", nextCount)

        googleConversion.sendCustomEvent("interstitialad_started", "{\"count\": ${nextCount}}")
        firebaseAgent.logEvent("interstitialad_started", "count", nextCount)
    }

    fun logAdImpressionRevenue(revenue: Float) {
        var cache = saver.getFloat("TaichiTroasCache") ?: 0F

        cache = cache + revenue
        // Sums carry over between calls: 0.001 + 0.0025 = 0.0035 is logged, then reset to 0.
        if (cache >= 0.003) {
            firebaseAgent.logAdImpressionRevenue(cache)
            cache = 0f
        }
        
        saver.setFloat("TaichiTroasCache", cache)
    }
}
