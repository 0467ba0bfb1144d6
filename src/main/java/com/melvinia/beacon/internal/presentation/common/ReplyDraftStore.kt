package com.melvinia.beacon.internal.presentation.common

/**
 * The attachments of what the user is writing: a reply, a message or a chat.
 */
internal class ReplyDraftStore
