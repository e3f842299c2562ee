/*
 * Singleton that builds the ad layout and the AdMob placements for one activity, then forwards
 * show and hide calls to them. init must run first. It reads display metrics and the
 * medium-rectangle anchor margins from resources, replaces the activity's content with a layout
 * that wraps the given view, and positions the banner container. It then creates a placement
 * object for each format whose placement id is non-empty, and registers a daemon on the process
 * lifecycle. Later calls go through the nullable placement fields, so a format without an id does
 * nothing; setMedRectLayout instead throws if init has not run or no medium rectangle exists.
 */
package com.ixtatro.ads

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.ixtatro.R
import com.ixtatro.ads.admob.AdmobBanner
import com.ixtatro.ads.admob.AdmobInterstitialAd
import com.ixtatro.ads.admob.AdmobNetwork
import com.ixtatro.ads.admob.AdmobOpenAd
import com.ixtatro.ads.admob.AdmobRewardedAd
import com.ixtatro.ads.admob.AdmobRewardedInterstitialAd
import com.ixtatro.toolkit.Utils
import java.util.Arrays
import java.util.Locale

object UniAds {
    private const val TAG = "UniAds"

    /**
     * Watches the app-wide process lifecycle once init adds it as an observer.
     */
    private val daemon = UniAdsDaemon()
    var displayMetrics: DisplayMetrics? = null

    /**
     * -1 means "do not anchor this side" until init reads the real values; setMedRectLayout adds a
     * side's rule only when its margin is zero or more.
     */
    private var mediumRectangleLeftAnchorMargin: Int = -1
    private var mediumRectangleRightAnchorMargin: Int = -1
    private var mediumRectangleTopAnchorMargin: Int = -1
    private var mediumRectangleBottomAnchorMargin: Int = -1

    var admob: AdmobNetwork? = null
    var banner: AdmobBanner? = null
    var mediumRectangle: AdmobBanner? = null
    var interstitialAd: AdmobInterstitialAd? = null
    var rewardedAd: AdmobRewardedAd? = null
    var rewardedInterstitialAd: AdmobRewardedInterstitialAd? = null
    var openAd: AdmobOpenAd? = null

    var bannerEnable = false
    var mediumRectangleEnable = false
    var interstitialAdEnable = false
    var rewardedAdEnable = false
    var rewardedInterstitialAdEnable = false
    var openAdEnable = false

    fun init(activity: Activity, mainContent: View, adaptiveStyle: BannerStyle, medRectStyle: BannerStyle) {
        displayMetrics = getDisplayMetrics(activity)

        // These margins are in dp and are used by the no-argument setMedRectLayout.
        mediumRectangleLeftAnchorMargin =
            activity.resources.getInteger(R.integer.MEDIUM_RECTANGLE_LEFT_ANCHOR)
        mediumRectangleRightAnchorMargin =
            activity.resources.getInteger(R.integer.MEDIUM_RECTANGLE_RIGHT_ANCHOR)
        mediumRectangleTopAnchorMargin =
            activity.resources.getInteger(R.integer.MEDIUM_RECTANGLE_TOP_ANCHOR)
        mediumRectangleBottomAnchorMargin =
            activity.resources.getInteger(R.integer.MEDIUM_RECTANGLE_BOTTOM_ANCHOR)

        // 1. layout
        val mainContainer = initLayout(activity, mainContent)

        // 2. ad containers
        val bannerContainer = initAdaptiveContainer(activity, mainContainer, adaptiveStyle)
        val mediumRectangleContainer = initMediumRectangleContainer(activity)

        // 3. ad placements
        initPlacements(activity, mainContainer, bannerContainer, mediumRectangleContainer, adaptiveStyle, medRectStyle)

        // 4. init daemon
        ProcessLifecycleOwner.get().lifecycle.addObserver(daemon)
    }

    /**
     * Replaces the activity's whole content view with the ad layout and moves mainContent inside
     * main_container.
     */
    fun initLayout(activity: Activity, mainContent: View): ViewGroup {
        activity.setContentView(R.layout.ixtatro_layout)

        val mainContainer = activity.findViewById<ViewGroup>(R.id.main_container)
        // A View can have only one parent, so addView below would throw if mainContent were still
        // attached elsewhere.
        if (mainContent.parent != null) {
            val p = mainContent.parent as ViewGroup
            p.removeView(mainContent)
        }

        mainContainer.addView(mainContent)
        mainContainer.setBackgroundColor(Color.BLACK)

        return mainContainer
    }

    private fun initAdaptiveContainer(
        activity: Activity, mainContainer: ViewGroup, adaptiveStyle: BannerStyle
    ): ViewGroup {

        // banner types 1 and 3 are anchored to the top of the screen
        val adaptiveParamsRule = if (adaptiveStyle.bannerType == 1
            || adaptiveStyle.bannerType == 3)
            RelativeLayout.ALIGN_PARENT_TOP
        else
            RelativeLayout.ALIGN_PARENT_BOTTOM

        val adaptiveContainer = activity.findViewById<ViewGroup>(R.id.adaptive_container)
        // Edits the layout params inflated from XML and assigns them back so the new rule takes
        // effect; the cast requires the container to sit inside a RelativeLayout.
        val adaptiveParams = adaptiveContainer.layoutParams as RelativeLayout.LayoutParams
        adaptiveParams.addRule(adaptiveParamsRule)
        adaptiveContainer.layoutParams = adaptiveParams

        // Anchors the main content apart from the banner: type 1 puts the banner at the top and
        // the content at the bottom, and every other type puts the content at the top.
        if (adaptiveStyle.isStandaloneAdaptiveBanner) {
            val contentParamsRule = if (adaptiveStyle.bannerType == 1)
                RelativeLayout.ALIGN_PARENT_BOTTOM
            else
                RelativeLayout.ALIGN_PARENT_TOP

            val contentParams = mainContainer.layoutParams as RelativeLayout.LayoutParams
            contentParams.addRule(contentParamsRule)
            mainContainer.layoutParams = contentParams
        }

        return adaptiveContainer
    }

    private fun initMediumRectangleContainer(activity: Activity): ViewGroup {
        // Only looked up here; its size and anchors are set later by setMedRectLayout.
        return activity.findViewById(R.id.medium_rectangle_container)
    }

    private fun initPlacements(
        activity: Activity,
        mainContainer: ViewGroup,
        bannerContainer: ViewGroup,
        mediumRectangleContainer: ViewGroup,
        adaptiveStyle: BannerStyle,
        medRectStyle: BannerStyle
    ) {

        // Placement ids come from string resources; a format whose id is null or empty gets no
        // object below, so its field stays null and its calls do nothing.
        val ids = mapOf(
            AdFormat.Banner to activity.resources.getString(R.string.PLACEMENT_BANNER),
            AdFormat.MediumRectangle to activity.resources.getString(R.string.PLACEMENT_MEDIUMRECTANGLE),
            AdFormat.InterstitialAd to activity.resources.getString(R.string.PLACEMENT_INTERSTITIALAD),
            AdFormat.RewardedAd to activity.resources.getString(R.string.PLACEMENT_REWARDEDAD),
            AdFormat.RewardedInterstitialAd to activity.resources.getString(R.string.PLACEMENT_REWARDEDINTERSTITIALAD),
            AdFormat.OpenAd to activity.resources.getString(R.string.PLACEMENT_OPENAD)
        )

        // Created for every init call, whether or not any placement id is set.
        admob = AdmobNetwork(activity)
        if (!Utils.isNullOrEmpty(ids[AdFormat.Banner]))
            banner = AdmobBanner(
                activity,
                mainContainer,
                bannerContainer,
                ids[AdFormat.Banner],
                adaptiveStyle
            )

        if (!Utils.isNullOrEmpty(ids[AdFormat.MediumRectangle]))
            mediumRectangle = AdmobBanner(
                activity,
                mainContainer,
                mediumRectangleContainer,
                ids[AdFormat.MediumRectangle],
                medRectStyle
            )

        if (!Utils.isNullOrEmpty(ids[AdFormat.InterstitialAd]))
            interstitialAd = AdmobInterstitialAd(activity, ids[AdFormat.InterstitialAd])

        if (!Utils.isNullOrEmpty(ids[AdFormat.RewardedAd]))
            rewardedAd = AdmobRewardedAd(activity, ids[AdFormat.RewardedAd])

        if (!Utils.isNullOrEmpty(ids[AdFormat.RewardedInterstitialAd]))
            rewardedInterstitialAd = AdmobRewardedInterstitialAd(activity, ids[AdFormat.RewardedInterstitialAd])

        if (!Utils.isNullOrEmpty(ids[AdFormat.OpenAd]))
            openAd = AdmobOpenAd(activity, ids[AdFormat.OpenAd])
    }

    private fun getDisplayMetrics(activity: Activity): DisplayMetrics {
        // On API 30 and newer the metrics come from resources; older versions fill a fresh
        // DisplayMetrics from the default display.
        val displayMetrics = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.resources.displayMetrics
        } else {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics
        }
        return displayMetrics
    }

    /**
     * Marks this device as a test device next to one fixed id, using the uppercased Utils.md5 of
     * ANDROID_ID. Any exception is only logged, and the request configuration stays as it was.
     */
    fun setTestEnable(activity: Activity) {
        try {
            val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
            val deviceId = Utils.md5(androidId).uppercase(Locale.getDefault())
            MobileAds.setRequestConfiguration(
                RequestConfiguration
                    .Builder()
                    .setTestDeviceIds(Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", deviceId))
                    .build()
            )
        } catch (e: Exception) {
            Log.e(TAG, "setTestEnable: Occur Exception: ${e.stackTraceToString()}")
        }
    }

    // **********BANNER*********
    fun setBannerVisible() = banner?.setVisible()
    fun setBannerInvisible() = banner?.setInvisible()
    /**
     * Reports false when no banner placement was created.
     */
    fun isBannerVisible(): Boolean {
        return banner?.isVisible() ?: false
    }

    // ********MEDIUM RECTANGLE*********
    fun setMedRectVisible() = mediumRectangle?.setVisible()
    fun setMedRectInvisible() = mediumRectangle?.setInvisible()
    fun isMedRectVisible(): Boolean {
        return mediumRectangle?.isVisible() ?: false
    }
    fun destroyMedRect() = mediumRectangle?.destroy()

    /**
     * Applies the margins read in init; if init has not run, all four are -1 and no anchor rule is
     * added.
     */
    fun setMedRectLayout() = setMedRectLayout(
        mediumRectangleTopAnchorMargin,
        mediumRectangleBottomAnchorMargin,
        mediumRectangleLeftAnchorMargin,
        mediumRectangleRightAnchorMargin
    )

    fun setMedRectLayout(
        topAnchorMargin: Int, bottomAnchorMargin: Int,
        leftAnchorMargin: Int, rightAnchorMargin: Int
    ) {
        // Throws if init has not run.
        val density: Float = displayMetrics!!.density
        // The container handed to the medium rectangle in initPlacements.
        val bannerContainer = mediumRectangle!!.bannerContainer
        // 300x250 dp converted with the density: at density 2.75 this is 825x687 px.
        val containerParams = RelativeLayout.LayoutParams((300 * density).toInt(), (250 * density).toInt())

        // Example: left 16, top 0 at density 2 anchors top-left with leftMargin 32 px and
        // topMargin 0 px; a zero margin still anchors flush to that edge.
        if (leftAnchorMargin >= 0)
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (rightAnchorMargin >= 0)
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (topAnchorMargin >= 0)
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        if (bottomAnchorMargin >= 0)
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        // Margins go from dp to px by density, and toInt drops the fraction: 10 dp at density 2.75
        // gives 27 px.
        containerParams.leftMargin = (density * leftAnchorMargin).toInt()
        containerParams.rightMargin = (density * rightAnchorMargin).toInt()
        containerParams.topMargin = (density * topAnchorMargin).toInt()
        containerParams.bottomMargin = (density * bottomAnchorMargin).toInt()
        // A new LayoutParams object replaces the old one entirely, so rules from earlier calls do
        // not pile up.
        bannerContainer.layoutParams = containerParams
    }

}
