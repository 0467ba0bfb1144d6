package com.melvinia.beacon.internal.domain.model

/** A file that can't be attached or uploaded; the message says why. */
class AttachmentUploadException(message: String, cause: Throwable? = null) : Exception(message, cause)
