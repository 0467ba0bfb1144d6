/*
 * Runs blocking work on a cached pool, which creates threads as needed and reuses idle ones; tasks
 * run in no set order.
 */
package com.melvinia.beacon.internal.presentation.common

import java.util.concurrent.Executors

/**
 * Runs the screens' blocking work (network, files) off the main thread.
 */
internal class PresentationScheduler {
    private val executor = Executors.newCachedThreadPool()

    fun execute(work: () -> Unit) {
        executor.execute(work)
    }
}
