/*
 * Fetches one page of a conversation's threads for the email stored in the datastore. With no
 * email, an empty customer is sent.
 */
package com.melvinia.beacon.core.domain.source.conversation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.service.BeaconApiService

/**
 * The identified customer's conversations on the server.
 */
internal class ConversationSource(private val apiService: BeaconApiService, private val datastore: BeaconDatastore) {
    fun threads(conversationId: String, page: Int) = apiService.getThreads(datastore.email.orEmpty(), conversationId, page)
}
