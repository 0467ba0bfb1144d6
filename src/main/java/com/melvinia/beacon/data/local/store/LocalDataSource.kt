/*
 * Keeps reply drafts in their own preferences file, apart from the datastore's, so clearing the
 * datastore leaves them in place.
 */
package com.melvinia.beacon.data.local.store

import android.content.Context
import com.melvinia.beacon.BeaconDatastore

/**
 * What the screens keep on the device beside the datastore: reply drafts, by user and
 * conversation.
 */
internal class LocalDataSource(
    context: Context,
    private val datastore: BeaconDatastore
) {
    private val prefs = context.getSharedPreferences("com.melvinia.beacon.local", Context.MODE_PRIVATE)

    fun replyDraft(conversationId: String): String = prefs.getString(draftKey(conversationId), "").orEmpty()

    /** A blank text forgets the draft. */
    fun saveReplyDraft(conversationId: String, text: String) {
        prefs.edit().apply { if (text.isBlank()) remove(draftKey(conversationId)) else putString(draftKey(conversationId), text) }.apply()
    }

    /**
     * The key includes the current email, so drafts written under one email are not found after
     * logging in with another. A null email appears in the key as the text null.
     */
    private fun draftKey(conversationId: String) = "replyDraft:${datastore.email}:$conversationId"
}
