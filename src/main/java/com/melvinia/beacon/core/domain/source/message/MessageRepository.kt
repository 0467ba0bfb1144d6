/*
 * Groups two loads for the contact form. loadConfig also saves the config to the datastore through
 * DataRepository, and agents reads the beacon id at call time, using an empty string if it is
 * unset.
 */
package com.melvinia.beacon.core.domain.source.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.local.store.repository.DataRepository
import com.melvinia.beacon.internal.core.api.service.BeaconApiService

/**
 * What the contact form shows: the beacon's config and its agents. Blocks.
 */
internal class MessageRepository(
    private val dataRepository: DataRepository,
    private val apiService: BeaconApiService,
    private val datastore: BeaconDatastore
) {
    fun loadConfig() = dataRepository.loadConfig()

    fun agents() = apiService.getAgents(datastore.beaconId.orEmpty())
}
