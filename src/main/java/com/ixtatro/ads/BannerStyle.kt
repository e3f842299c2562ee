package com.ixtatro.ads

/**
 * bannerType: 1 standalone top, 2 standalone bottom, 3 overlay top, 4 overlay bottom,
 * 5 medium rectangle. bannerScreenWidthRatio is the share of the screen width an adaptive banner
 * takes.
 */
class BannerStyle private constructor(val bannerType: Int, val bannerScreenWidthRatio: Float) {

    /**
     * A standalone banner sits beside the game view, which shrinks to make room; an overlay banner
     * covers it.
     */
    val isStandaloneAdaptiveBanner: Boolean
        get() = bannerType == 1 || bannerType == 2

    companion object {
        /**
         * type is not range-checked; only 1 and 2 count as standalone.
         */
        fun newAdaptive(type: Int, ratio: Float) = BannerStyle(type, ratio)

        /**
         * Type 5 is never standalone, so the medium rectangle always overlays the game view.
         */
        fun newMediumRectangle() = BannerStyle(5, 1F)
    }
}
