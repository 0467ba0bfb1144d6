package com.melvinia.beacon.model

import java.io.Serializable

/**
 * Values the contact form starts with; customFieldValues is keyed by the custom field's id.
 */
data class PreFilledForm @JvmOverloads constructor(
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val customFieldValues: Map<Int, String> = emptyMap(),
    val email: String = ""
) : Serializable
