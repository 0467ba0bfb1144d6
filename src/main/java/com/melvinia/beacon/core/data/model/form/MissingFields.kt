/*
 * Reports which contact-form fields still need input, and checks emails against the platform's
 * address pattern, compiled into a Regex once per process.
 */
package com.melvinia.beacon.core.data.model.form

import android.util.Patterns

/**
 * The required fields of the contact form that are empty or invalid; custom fields by id.
 */
internal data class MissingFields(
    val name: Boolean = false,
    val email: Boolean = false,
    val subject: Boolean = false,
    val message: Boolean = false,
    val customFields: Set<Int> = emptySet()
) {
    /**
     * Empty means every flag is false and no custom field id is listed, tested by equality with
     * the all-default instance.
     */
    fun isEmpty() = this == MissingFields()
}

private lateinit var emailPattern: Regex

/**
 * Sets up the models the contact form validates with; the form calls it before it renders.
 */
internal fun initFormModels() {
    if (!::emailPattern.isInitialized) emailPattern = Patterns.EMAIL_ADDRESS.toRegex()
}

/**
 * Nothing guards the pattern here, so this throws until initFormModels has run. matches requires
 * the whole string to fit the pattern.
 */
internal fun isValidEmail(email: String) = emailPattern.matches(email)
