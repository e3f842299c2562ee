/*
 * Gives each ad format a fixed numeric id. valueOf(id) scans all formats in order and returns the
 * one with that id, or null, so valueOf(6) gives MediumRectangle and valueOf(7) gives null.
 */
package com.ixtatro.ads

enum class AdFormat(val id: Int) {
        Banner(1),
        InterstitialAd(2),
        RewardedAd(3),
        RewardedInterstitialAd(4),
        OpenAd(5),
        MediumRectangle(6);

        companion object {
            fun valueOf(id: Int): AdFormat? {
                for (format in values())
                    if (format.id == id)
                        return format
                return null
            }
        }
}
