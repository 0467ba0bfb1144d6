package com.melvinia.beacon.internal.domain.model

/** A support agent of the beacon's team. */
data class BeaconAgent(val name: String, val initials: String, val photo: String? = null)
