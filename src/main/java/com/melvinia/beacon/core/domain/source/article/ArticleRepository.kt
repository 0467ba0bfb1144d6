/*
 * Searches the current beacon's articles. The beacon id is read from the datastore on every call,
 * so an unset id is sent as an empty string.
 */
package com.melvinia.beacon.core.domain.source.article

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.service.BeaconApiService
import com.melvinia.beacon.internal.domain.model.ArticlesPage

internal class ArticleRepository(private val apiService: BeaconApiService, private val datastore: BeaconDatastore) {
    /** Pages count from 0. Blocks: call it off the main thread. */
    fun search(query: String, page: Int): ArticlesPage =
        apiService.searchArticles(datastore.beaconId.orEmpty(), query, page)
}
