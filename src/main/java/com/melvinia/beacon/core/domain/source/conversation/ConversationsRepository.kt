/*
 * Accumulates conversation previews across pages behind a lock, so concurrent adds do not
 * interleave.
 */
package com.melvinia.beacon.core.domain.source.conversation

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

/**
 * The conversations loaded in this process: the first page starts the list again, later pages
 * add to it.
 */
internal class ConversationsRepository {
    private val conversations = ArrayList<ConversationPreviewApi>()

    @Synchronized
    fun add(page: Int, loaded: List<ConversationPreviewApi>): List<ConversationPreviewApi> {
        // Page 1 clears the list, so pages must arrive in order: adding page 2 and then page 1
        // leaves only page 1. The returned copy does not change when later calls do.
        if (page == 1) conversations.clear()
        conversations.addAll(loaded)
        return conversations.toList()
    }
}
