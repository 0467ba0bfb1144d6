/*
 * A sealed set of conversation-screen inputs, so a when over them can be exhaustive. ItemsLoaded
 * carries no data and is a single object; the others carry a conversation id with a page or
 * attachment, or a URL with a string map.
 */
package com.melvinia.beacon.core.conversation.mvi

import com.melvinia.beacon.internal.domain.model.BeaconAttachment

/**
 * What the conversation screen dispatches. OpenAttachment asks for the page after the given one.
 */
internal sealed class ConversationEvent {
    object ItemsLoaded : ConversationEvent()
    class LoadConversation(val conversationId: String) : ConversationEvent()
    class OpenAttachment(val conversationId: String, val page: Int) : ConversationEvent()
    class DownloadAttachment(val conversationId: String, val attachment: BeaconAttachment) : ConversationEvent()
    class OpenUrl(val url: String, val linkedArticleIds: Map<String, String>) : ConversationEvent()
}
