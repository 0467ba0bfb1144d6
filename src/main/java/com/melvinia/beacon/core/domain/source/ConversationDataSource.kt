/*
 * Gives the conversation screen the config load from DataRepository, which also stores the config
 * in the datastore.
 */
package com.melvinia.beacon.core.domain.source

import com.melvinia.beacon.data.local.store.repository.DataRepository

internal class ConversationDataSource(private val dataRepository: DataRepository) {
    /** Blocks: call it off the main thread. */
    fun loadConfig() = dataRepository.loadConfig()
}
