package com.melvinia.beacon.core.conversation.model

import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationItem

/**
 * A loaded conversation's first page. canReply is true when a reply draft is kept for it.
 */
internal data class ConversationContent(
    val title: String,
    val items: List<ConversationItem>,
    val hasMore: Boolean,
    val showFooter: Boolean,
    val canReply: Boolean
)
