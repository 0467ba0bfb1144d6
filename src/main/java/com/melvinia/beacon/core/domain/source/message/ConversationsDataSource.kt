/*
 * Fetches one page of the conversation list. The email is read on every call, so a login between
 * pages changes whose list comes back.
 */
package com.melvinia.beacon.core.domain.source.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.service.BeaconApiService

/**
 * The identified customer's conversations on the server, by page.
 */
internal class ConversationsDataSource(private val apiService: BeaconApiService, private val datastore: BeaconDatastore) {
    fun page(page: Int) = apiService.getConversations(datastore.email.orEmpty(), page)
}
