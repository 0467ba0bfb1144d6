/*
 * Turns one page of a conversation's threads into the screen's model, passing hasDraft through as
 * canReply.
 */
package com.melvinia.beacon.core.domain.source.conversation

import com.melvinia.beacon.core.conversation.model.ConversationContent
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi

internal class ConversationMapper {
    fun items(page: ConversationThreadsApi) = page.threads

    /** The footer shows that older threads are still to load. */
    fun content(page: ConversationThreadsApi, hasDraft: Boolean) =
        ConversationContent(page.subject, items(page), hasMore(page), hasMore(page), hasDraft)

    /**
     * Compares the page number with the page count: page 2 of 3 has more, while page 3 of 3 does
     * not.
     */
    fun hasMore(page: ConversationThreadsApi) = page.page < page.pages
}
