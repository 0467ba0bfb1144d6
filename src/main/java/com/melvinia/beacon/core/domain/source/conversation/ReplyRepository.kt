/*
 * Posts reply text to a conversation for the given email, making one request per call.
 */
package com.melvinia.beacon.core.domain.source.conversation

import com.melvinia.beacon.internal.core.api.service.BeaconApiService

internal class ReplyRepository(private val apiService: BeaconApiService) {
    fun reply(email: String, conversationId: String, text: String) = apiService.reply(email, conversationId, text)
}
