/*
 * Answers two questions for the conversation screen, using local drafts and the platform's view
 * intent.
 */
package com.melvinia.beacon.core.domain.source.conversation

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melvinia.beacon.data.local.store.LocalDataSource

/**
 * How a conversation is shown: whether a reply draft is kept for it, and links outside the docs,
 * which open in an outside viewer.
 */
internal class ConversationSettings(private val context: Context, private val localDataSource: LocalDataSource) {
    /**
     * A draft of only whitespace counts as none.
     */
    fun hasDraft(conversationId: String) = localDataSource.replyDraft(conversationId).isNotBlank()

    /**
     * NEW_TASK allows a context that is not an activity. startActivity throws when no app can
     * handle the URL.
     */
    fun openOutside(url: String) = context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
