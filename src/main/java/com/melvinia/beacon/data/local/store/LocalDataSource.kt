package com.melvinia.beacon.data.local.store

import android.content.Context
import com.melvinia.beacon.BeaconDatastore

/**
 * What the screens keep on the device beside the datastore.
 */
internal class LocalDataSource(
    context: Context,
    private val datastore: BeaconDatastore
)
