package com.melvinia.beacon.internal.core.model

/** What the user entered in a custom field. */
data class CustomFieldValue(val id: Int, val value: String)
