/*
 * Reads a whole attachment into memory as one byte array, the form ConversationStore.save takes.
 */
package com.melvinia.beacon.core.domain.source.loader

import com.melvinia.beacon.internal.core.api.service.BeaconApiService
import com.melvinia.beacon.internal.domain.model.BeaconAttachment

/**
 * Loads an attachment's bytes from the server.
 */
internal class ConversationLoader(private val apiService: BeaconApiService) {
    fun load(attachment: BeaconAttachment): ByteArray = apiService.getAttachment(attachment.id)
}
