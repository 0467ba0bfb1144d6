/*
 * Registers the data layer as singletons in one container, each created once on first lookup and
 * shared after; objects needing the Android context receive it from androidContext().
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.local.store.LocalDataSource
import com.melvinia.beacon.data.local.store.repository.AndroidContextHolder
import com.melvinia.beacon.data.local.store.repository.DataRepository
import com.melvinia.beacon.internal.core.api.service.BeaconApiService
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module

internal val dataModule: Module.() -> Unit = {
    single { BeaconDatastore(androidContext()) }
    single<BeaconApiService> { AndroidContextHolder(androidContext()) }

    single {
        DataRepository(get())
    }

    single {
        LocalDataSource(
            androidContext(),
            get()
        )
    }
}
