/*
 * Runs as a content provider, which the platform creates at process start before
 * Application.onCreate. It reads the app's meta-data and, unless auto-init is turned off, starts
 * the Koin container and hands Beacon.init the datastore the container resolves. The provider
 * serves no data: every query and change returns null or 0. initDataStore is also the path for a
 * manual init, and calling it more than once is harmless.
 */
package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import com.melvinia.beacon.internal.presentation.inject.modules.customViewModule
import com.melvinia.beacon.internal.presentation.inject.modules.dataModule
import com.melvinia.beacon.internal.presentation.inject.modules.presenterModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Initialises Beacon when the host app starts. A host that sets the meta-data
 * com.melvinia.beacon.DISABLE_AUTO_INIT to true initialises it with Beacon.Builder().withContext().
 */
internal class BeaconInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Without a context nothing is initialised and the provider reports failure.
        val context = context ?: return false
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // Comparing with true treats missing meta-data and a missing key alike, so auto-init is
        // the default.
        if (metaData?.getBoolean(DISABLE_AUTO_INIT) != true) {
            Beacon.init(initDataStore(context))
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val DISABLE_AUTO_INIT = "com.melvinia.beacon.DISABLE_AUTO_INIT"

        /**
         * Starts the library's container on the first call and returns its datastore.
         */
        fun initDataStore(context: Context): BeaconDatastore {
            // Koin refuses a second startKoin, so the container is started only when none exists
            // yet. This covers a manual init after an automatic one.
            if (KoinContextHandler.getOrNull() == null) {
                startKoin {
                    // The application context is used so the container never holds on to an
                    // activity.
                    androidContext(context.applicationContext)
                    modules(
                        module(moduleDeclaration = dataModule),
                        module(moduleDeclaration = customViewModule),
                        module(moduleDeclaration = presenterModule)
                    )
                }
            }
            // Resolves the datastore from the container's modules by the declared return type.
            return KoinContextHandler.get().get()
        }
    }
}
