package com.melvinia.beacon.internal.core.model

/**
 * ANONYMOUS with no identity, BASIC with an email, SECURE with an email and a signature.
 */
enum class BeaconAuthType { ANONYMOUS, BASIC, SECURE }
