/*
 * Turns a picked content Uri into a DraftAttachment. It reads the file's name and size from the
 * content resolver and rejects files it cannot read or that are too large.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.DraftAttachment

/**
 * The attachments of what the user is writing: a reply, a message or a chat.
 */
internal class ReplyDraftStore(private val context: Context) {

    /**
     * Checks a picked file: readable and at most MAX_SIZE bytes.
     */
    fun prepare(uri: Uri): DraftAttachment {
        val resolver = context.contentResolver
        // A null cursor or one with no rows throws AttachmentUploadException. A missing name or
        // size column makes getColumnIndexOrThrow throw IllegalArgumentException instead.
        val (name, size) = resolver.query(uri, null, null, null, null)?.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to
                it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)) else null
        } ?: throw AttachmentUploadException("The file could not be read")
        // Example: 10485761 bytes is one byte over the limit and throws, while exactly 10485760
        // passes.
        if (size > MAX_SIZE) throw AttachmentUploadException("$name is larger than 10 MB")
        // When the resolver knows no type, application/octet-stream is used.
        return DraftAttachment(name, resolver.getType(uri) ?: "application/octet-stream", uri)
    }

    private companion object {
        const val MAX_SIZE = 10L * 1024 * 1024
    }
}
