/*
 * Keeps one self-reposting Runnable on the main looper from ON_START to ON_STOP. Each run first
 * checks that the AdMob wrapper has initialized. It then calls load() on each format whose enable
 * flag is set, and loads are skipped for wrappers that are null.
 */
package com.ixtatro.ads

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * While the app is in the foreground, asks each enabled ad format to load once a second; each
 * wrapper loads only when it needs to.
 */
class UniAdsDaemon : LifecycleEventObserver {
    /**
     * One second between ticks.
     */
    private val INTERVAL_MS = 1000L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnable posts itself again after every run, including runs that return early, so ticks
     * continue until ON_STOP removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            loadEnabledAds()
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                // Removing first keeps a second ON_START from starting a second chain that would
                // tick twice a second; post runs the first tick at once.
                handler.removeCallbacks(tick)
                handler.post(tick)
            }
            Lifecycle.Event.ON_STOP -> {
                handler.removeCallbacks(tick)
            }
            else -> {

            }
        }
    }

    private fun loadEnabledAds() {
        // A null wrapper counts as not initialized.
        if (UniAds.admob?.hasInitialized() != true)
            return

        // The flags are read on every tick, so a format enabled later starts loading within a
        // second.
        if (UniAds.bannerEnable) UniAds.banner?.load()
        if (UniAds.mediumRectangleEnable) UniAds.mediumRectangle?.load()
        if (UniAds.interstitialAdEnable) UniAds.interstitialAd?.load()
        if (UniAds.rewardedAdEnable) UniAds.rewardedAd?.load()
        if (UniAds.rewardedInterstitialAdEnable) UniAds.rewardedInterstitialAd?.load()
        if (UniAds.openAdEnable) UniAds.openAd?.load()
    }
}
