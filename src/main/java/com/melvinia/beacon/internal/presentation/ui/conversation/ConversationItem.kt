/*
 * A thread as the conversation list shows it. @Parcelize generates the Parcelable code, so every
 * property type, BeaconAttachment included, must be one that Parcelize can write.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.os.Parcelable
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import kotlinx.android.parcel.Parcelize

/**
 * One thread of a conversation, as the list shows it; kept across re-creation.
 */
@Parcelize
internal data class ConversationItem(
    val id: String,
    val author: String,
    val body: String,
    val createdAt: String,
    val attachments: List<BeaconAttachment>,
    val linkedArticleIds: Map<String, String>
) : Parcelable {
    fun conversation() = this

    fun id() = id

    /** A thread with nothing to show is disabled. */
    fun enabled() = body.isNotBlank() || attachments.isNotEmpty()
}
