/*
 * Sends the contact form in two steps. Each attachment is uploaded in turn and its server id
 * collected, then one request creates the conversation with those ids and returns the server's
 * response text.
 */
package com.melvinia.beacon.core.domain.source.message

import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.service.BeaconApiService
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.DraftAttachment
import com.melvinia.beacon.internal.presentation.ui.message.FormFieldValues

/**
 * Sends the contact form: uploads its attachments, then starts the conversation. Blocks.
 */
internal class MessageSender(
    private val context: Context,
    private val apiService: BeaconApiService,
    private val datastore: BeaconDatastore
) {
    fun send(values: FormFieldValues, attachments: List<DraftAttachment>): String {
        // Uploads happen before the message. If one fails, send throws and no message goes out,
        // though the earlier uploads have already been made.
        val attachmentIds = attachments.map { upload(it) }
        return apiService.sendMessage(
            datastore.email.takeUnless { it.isNullOrEmpty() } ?: values.email,
            datastore.name.takeUnless { it.isNullOrEmpty() } ?: values.name,
            values.subject, values.message, values.customFieldValues.mapValues { it.value.value }, attachmentIds
        )
    }

    private fun upload(attachment: DraftAttachment) = try {
        val bytes = context.contentResolver.openInputStream(attachment.originalUriAsUri)!!.use { it.readBytes() }
        apiService.uploadAttachment(attachment.filename, attachment.uploadType, bytes)
    } catch (e: Exception) {
        // Any failure, including a null stream from the resolver, is rethrown as
        // AttachmentUploadException naming the file.
        throw AttachmentUploadException("${attachment.filename} could not be uploaded", e)
    }
}
