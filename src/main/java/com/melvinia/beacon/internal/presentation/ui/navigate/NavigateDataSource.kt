/*
 * Answers whether docs are enabled, after trying to refresh the config on the presentation
 * scheduler.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.local.store.repository.DataRepository
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler

internal class NavigateDataSource(
    private val dataRepository: DataRepository,
    private val datastore: BeaconDatastore,
    private val scheduler: PresentationScheduler
) {
    /** Loads the config off the main thread (keeping the stored one if that fails), then says if docs are on. */
    fun loadDocsEnabled(result: (Boolean) -> Unit) = scheduler.execute {
        // A failed load is swallowed, so the answer then comes from whatever the datastore already
        // held.
        runCatching { dataRepository.loadConfig() }
        result(datastore.docsEnabled)
    }
}
