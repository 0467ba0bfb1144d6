package com.melvinia.beacon.core.domain.source.conversation

import android.content.Context
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import java.io.File

/**
 * Downloaded attachments, kept in the app's cache under their file names.
 */
internal class ConversationStore(private val context: Context) {
    fun save(attachment: BeaconAttachment, bytes: ByteArray): File =
        File(File(context.cacheDir, "beacon/${attachment.id}").apply { mkdirs() }, attachment.filename)
            .apply { writeBytes(bytes) }
}
