/*
 * Gives the domain layer the datastore's messaging switch without handing it the whole datastore.
 */
package com.melvinia.beacon.core.domain.settings

import com.melvinia.beacon.BeaconDatastore

internal class MessageSettings(private val datastore: BeaconDatastore) {
    /** The config's value unless the host overrode it. */
    val messagingEnabled: Boolean get() = datastore.messagingEnabled
}
