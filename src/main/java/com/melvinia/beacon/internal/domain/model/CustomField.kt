package com.melvinia.beacon.internal.domain.model

import java.io.Serializable

/** A field of the contact form that the beacon's config adds. */
data class CustomField(val id: Int, val label: String, val required: Boolean) : Serializable
