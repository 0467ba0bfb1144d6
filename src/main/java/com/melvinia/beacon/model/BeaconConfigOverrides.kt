package com.melvinia.beacon.model

import java.io.Serializable

/**
 * Values the host app sets over the beacon's config; a null value keeps the config's own.
 */
data class BeaconConfigOverrides @JvmOverloads constructor(
    val docsEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val enablePreviousMessages: Boolean? = null,
    val color: String? = null
) : Serializable
