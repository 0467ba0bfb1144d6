/*
 * Loads the beacon's config from the server, writes it to the datastore, and returns the merged
 * view with the host's overrides.
 */
package com.melvinia.beacon.data.local.store.repository

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.service.BeaconApiService
import com.melvinia.beacon.internal.core.di.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import org.koin.core.inject

internal class DataRepository(private val apiService: BeaconApiService) : BeaconKoinComponent {

    /**
     * The datastore comes lazily from the Koin container, so the container must be running, as
     * initDataStore ensures, before loadConfig first runs.
     */
    private val datastore: BeaconDatastore by inject()

    /**
     * Loads the beacon's config into the datastore and returns it with the host's overrides.
     * Blocks: call it off the main thread.
     */
    fun loadConfig(): BeaconConfigApi? {
        // If getConfig throws, setConfig is never reached and the stored config stays as it was.
        datastore.setConfig(apiService.getConfig(datastore.beaconId.orEmpty()))
        return datastore.configWithOverrides
    }
}
