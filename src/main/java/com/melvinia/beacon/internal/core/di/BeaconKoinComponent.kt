package com.melvinia.beacon.internal.core.di

import org.koin.core.KoinComponent

/**
 * A component of the library's container, which BeaconInitProvider starts.
 */
interface BeaconKoinComponent : KoinComponent
