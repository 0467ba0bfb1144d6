package com.melvinia.beacon.internal.domain.model

import android.net.Uri

/** A file the user picked for what they are writing; uploadType is its MIME type. */
data class DraftAttachment(val filename: String, val uploadType: String, val originalUriAsUri: Uri)
