/*
 * Checks every ad format through the plug-in's public calls, each test starting from the fresh
 * game that GameTest builds. A test inits, enables a format and advances the main looper so the
 * daemon loads it. It then asserts on the callbacks recorded as text, on the views' visibility and
 * layout params, and on the SDK logs. Full-screen formats share one helper that loads, shows and
 * waits for the reload.
 */
package com.ixtatro

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.android.gms.ads.MobileAds
import com.ixtatro.ads.UniAds
import com.ixtatro.ads.admob.AdmobInterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AdsTest : GameTest() {
    /**
     * Each placement's unit is this prefix followed by its format's number: 1 for the banner, 2
     * for the medium rectangle, and 3 to 6 for the full-screen formats.
     */
    private val unit = "ca-app-pub-1000000000000000/100000000"

    @Test
    fun standaloneBannerLoadsByItselfAndTheGameViewMakesRoomOnlyWhileItShows() {
        init()
        val mainContainer = activity.findViewById<ViewGroup>(R.id.main_container)
        // The container's height before any banner shows; every expected height below is derived
        // from it.
        val fullHeight = mainContainer.measuredHeight
        setBannerEnable()
        advance(2000)
        assertEquals(listOf("triggerBannerLoaded(AdMob, ${unit}1, 320, 50)"), calls("triggerBannerLoaded"))
        assertFalse(isBannerVisible())
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, mainContainer.layoutParams.height)

        // Showing twice in a row must not take 50 px twice, and hiding gives the full height back:
        // true, true, false and true expect fullHeight−50, fullHeight−50, fullHeight and
        // fullHeight−50.
        for (shown in listOf(true, true, false, true)) {
            if (shown) showBanner() else hideBanner()
            advance(100)
            assertEquals(shown, isBannerVisible())
            assertEquals(if (shown) fullHeight - 50 else fullHeight, mainContainer.layoutParams.height)
        }

        // Clicking the banner's view runs its click, open and close callbacks, and those must be
        // the last three calls, in that order.
        activity.findViewById<ViewGroup>(R.id.adaptive_container).getChildAt(0).performClick()
        advance(1000)
        assertEquals(listOf("Clicked", "Opened", "Closed").map { "triggerBanner$it(AdMob, ${unit}1)" }, calls.takeLast(3))
        // back from the ad, the banner still shows
        assertEquals(fullHeight - 50, mainContainer.layoutParams.height)
    }

    /**
     * At hdpi a dp is 1.5 px, so the medium rectangle reports 450 by 375 px, which is 300 by 250
     * dp.
     */
    @Test
    @Config(qualifiers = "hdpi")
    fun mediumRectangleIsPlacedAtTheRealDensityAndComesBackAfterDestroy() {
        init()
        setMediumRectangleEnable()
        advance(2000)
        assertEquals(listOf("triggerBannerLoaded(AdMob, ${unit}2, 450, 375)"), calls("triggerBannerLoaded"))
        assertFalse(isMediumRectangleVisible())

        showMediumRectangle()
        advance(100)
        assertTrue(isMediumRectangleVisible())
        val container = activity.findViewById<ViewGroup>(R.id.medium_rectangle_container)
        var params = container.layoutParams as RelativeLayout.LayoutParams
        assertEquals(listOf(450, 375), listOf(params.width, params.height))
        // With no anchors the rectangle sits at the top right.
        assertEquals(RelativeLayout.TRUE, params.rules[RelativeLayout.ALIGN_PARENT_TOP])
        assertEquals(RelativeLayout.TRUE, params.rules[RelativeLayout.ALIGN_PARENT_RIGHT])
        assertEquals(0, params.rules[RelativeLayout.ALIGN_PARENT_LEFT])

        // The margins are scaled by the density: 10 becomes a top margin of 15 and 20 a left
        // margin of 30, and the rectangle now aligns left.
        showMediumRectangleWithAnchors(10, -1, 20, -1)
        advance(100)
        params = container.layoutParams as RelativeLayout.LayoutParams
        assertEquals(listOf(15, 30), listOf(params.topMargin, params.leftMargin))
        assertEquals(RelativeLayout.TRUE, params.rules[RelativeLayout.ALIGN_PARENT_LEFT])

        hideMediumRectangle()
        destoryMediumRectangle()
        advance(100)
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        // After the destroy the container is empty; six seconds later a new rectangle has loaded
        // into it, which is the second Loaded callback.
        advance(6000)
        assertEquals(1, container.childCount)
        assertEquals(2, calls("triggerBannerLoaded").size)
    }

    /** Loads by itself once enabled, shows, reports, and loads the next one by itself. */
    private fun assertFullScreenAd(name: String, enable: () -> Unit, isReady: () -> Boolean, show: () -> Unit,
                                   waitSeconds: Int, reward: String? = null) {
        init()
        enable()
        advance(2000)
        assertTrue(isReady())
        // indexOf gives 0 to 3, and adding 3 gives the unit's number; for example RewardedAd gives
        // 1 + 3 = 4.
        val format = listOf("InterstitialAd", "RewardedAd", "RewardedInterstitialAd", "OpenAd").indexOf(name) + 3
        val placement = "AdMob, ${unit}$format"
        assertEquals(listOf("trigger${name}Loaded($placement)"), calls.filter { "Loaded(" in it })

        show()
        advance(2000)
        assertFalse(isReady())
        val expected = listOfNotNull(
            "trigger${name}Showed($placement)",
            "triggerAdImpression($placement, $name)",
            "triggerAdRevenue($placement, $name, ESTIMATED, USD, 0.002)",
            reward?.let { "trigger${name}EarnedReward($placement, $it)" },
            "trigger${name}Dismissed($placement)")
        // Exactly two callbacks come before the show, the load among them; everything after must
        // match, in order, including an estimated revenue of 0.002 USD.
        assertEquals(expected, calls.drop(2))

        // The next ad must be ready after the format's wait: 5 s for the interstitial, 10 s for
        // the rewarded formats and 20 s for the open ad.
        advance(waitSeconds * 1000L)
        assertTrue(isReady())
    }

    @Test
    fun interstitialAd() = assertFullScreenAd("InterstitialAd", ::setInterstitialAdEnable, ::isInterstitialAdReady,
        ::showInterstitialAd, 5)

    @Test
    fun rewardedAd() = assertFullScreenAd("RewardedAd", ::setRewardedAdEnable, ::isRewardedAdReady,
        ::showRewardedAd, 10, "coins, 10")

    @Test
    fun rewardedInterstitialAd() = assertFullScreenAd("RewardedInterstitialAd", ::setRewardedInterstitialAdEnable,
        ::isRewardedInterstitialAdReady, ::showRewardedInterstitialAd, 10, "coins, 10")

    @Test
    fun openAd() = assertFullScreenAd("OpenAd", ::setOpenAdEnable, ::isOpenAdReady, ::showOpenAd, 20)

    @Test
    fun openAdIsNoLongerReadyFourHoursAfterItsLoadStarted() {
        init()
        setOpenAdEnable()
        advance(2000)
        // With the flag off the daemon loads no replacement, so readiness reflects the first ad
        // alone.
        UniAds.openAdEnable = false
        // This makes 4 h − 2 s since enabling, and the ad is still ready; three more seconds make
        // 4 h + 1 s, and the test holds that this is past four hours from the load's start.
        advance(4 * 3600 * 1000L - 4000)
        assertTrue(isOpenAdReady())
        advance(3000)
        assertFalse(isOpenAdReady())
    }

    @Test
    fun aRefusedLoadIsReportedAndRetriedLaterAndLaterStill() {
        init()
        // This unit is refused on every load, so the failures can be counted and their spacing
        // checked.
        UniAds.interstitialAd = AdmobInterstitialAd(activity, "not-an-ad-unit")
        setInterstitialAdEnable()
        // The checks fall at 1.6, 9.6, 11.6, 24 and 26.6 s. AdLoaderState waits seconds ×
        // (failures + 1), here 5, 10 and then 15 s after the attempts near 1 and 11 s. That places
        // attempts near 1, 11 and 26 s, which gives the counts 1, 1, 2, 2 and 3.
        val failures = listOf(1600L, 8000L, 2000L, 12400L, 2600L).map {
            advance(it)
            calls("triggerInterstitialAdFailedToLoad").size
        }
        assertEquals(listOf(1, 1, 2, 2, 3), failures)
        // The network and unit fields are empty, and the SDK's code and message follow.
        assertEquals("triggerInterstitialAdFailedToLoad(, , [1] Invalid ad unit id: not-an-ad-unit)",
            calls("triggerInterstitialAdFailedToLoad")[0])
    }

    @Test
    fun impressionAndRevenueReachAdjustAndFirebase() {
        init()
        setInterstitialAdEnable()
        advance(2000)
        showInterstitialAd()
        advance(2000)
        // Adjust and Firebase send from their own threads, so each log is polled for in real time.
        awaitLog("Adjust", "adimpr")
        awaitLog("Adjust", "adreve")
        val firebase = awaitLog("FA", "Logging event: origin=app,name=ad_impression")
        for (param in listOf("ad_platform=Admob", "ad_source=AdMob", "ad_format=InterstitialAd",
                "ad_unit_name=${unit}3", "currency=USD", "value=0.002"))
            assertTrue(firebase, param in firebase)
    }

    @Test
    fun testDevicesAreTheFixedOneAndThisDevicesUpperCaseAndroidIdMd5() {
        // No init is needed for this; the expected list is two fixed upper-case hex ids.
        UniAds.setTestEnable(activity)
        assertEquals(listOf("B3EEABB8EE11C2BE770B684D95219ECB", "CF0695687E0ECF2F10190D24F86D0D39"),
            MobileAds.getRequestConfiguration().testDeviceIds)
    }
}
