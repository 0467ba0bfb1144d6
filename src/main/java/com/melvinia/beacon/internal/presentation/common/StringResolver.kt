/*
 * Reads the screens' texts from the library's string resources on each call, so they follow the
 * context's current configuration. Formatted texts place their arguments into the resource's
 * placeholders.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import com.melvinia.beacon.ui.R

/**
 * The texts the screens show, from the library's string resources.
 */
class StringResolver(private val context: Context) {
    /**
     * errorTitle, errorMessage and retryLabel are the texts BeaconErrorView falls back to when an
     * error brings none of its own.
     */
    fun errorTitle() = context.getString(R.string.hs_beacon_error_title)

    fun errorMessage() = context.getString(R.string.hs_beacon_error_message)

    fun retryLabel() = context.getString(R.string.hs_beacon_retry)

    fun replyButtonLabel() = context.getString(R.string.hs_beacon_reply)

    fun draftReplyButtonLabel() = context.getString(R.string.hs_beacon_draft_reply)

    fun emptyStateMessage() = context.getString(R.string.hs_beacon_reply_sent)

    fun listMessage() = context.getString(R.string.hs_beacon_conversation_updated)

    fun noAppMessage() = context.getString(R.string.hs_beacon_no_app)

    fun fileErrorMessage() = context.getString(R.string.hs_beacon_file_error)

    /**
     * The query reaches the text only through the resource's format placeholder; a resource
     * without a placeholder shows no query.
     */
    fun filteredMessage(query: String) = context.getString(R.string.hs_beacon_filtered, query)

    fun searchMessage(query: String) = context.getString(R.string.hs_beacon_search_results, query)

    fun noConversationsTitle() = context.getString(R.string.hs_beacon_no_conversations)

    fun noConversationsMessage() = context.getString(R.string.hs_beacon_no_conversations_message)

    /**
     * author fills the resource's first format argument and date the second.
     */
    fun threadHeader(author: String, date: String) = context.getString(R.string.hs_beacon_thread_header, author, date)

    /**
     * Although it is a property, it is read again from resources on every access.
     */
    val closeDescription: String get() = context.getString(R.string.hs_beacon_close)

    fun getEndedTitle() = context.getString(R.string.hs_beacon_chat_ended)

    fun getAgentsTitle() = context.getString(R.string.hs_beacon_chat_agents_title)

    fun getAgentsSubtitle() = context.getString(R.string.hs_beacon_chat_agents_subtitle)

    fun searchHint() = context.getString(R.string.hs_beacon_search_hint)

    fun noResultsMessage() = context.getString(R.string.hs_beacon_no_results)

    fun contactLinkText() = context.getString(R.string.hs_beacon_contact_link)

    fun contactActionLabel() = context.getString(R.string.hs_beacon_contact_action)

    fun messageTitle() = context.getString(R.string.hs_beacon_message_title)

    fun messageSubtitle() = context.getString(R.string.hs_beacon_message_subtitle)

    fun messageSecondarySubtitle() = context.getString(R.string.hs_beacon_message_subtitle2)

    fun formWarning() = context.getString(R.string.hs_beacon_form_warning)

    fun formHint() = context.getString(R.string.hs_beacon_form_hint)

    /**
     * Returns message unchanged, without reading any resource.
     */
    fun noticeText(message: String) = message
}
