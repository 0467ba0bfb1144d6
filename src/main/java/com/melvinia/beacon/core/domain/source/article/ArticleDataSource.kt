/*
 * Fetches one article's details per call with no caching of its own; each call is a new request.
 */
package com.melvinia.beacon.core.domain.source.article

import com.melvinia.beacon.internal.core.api.service.BeaconApiService
import com.melvinia.beacon.internal.domain.model.ArticleDetailsApi

internal class ArticleDataSource(private val apiService: BeaconApiService) {
    /** Blocks: call it off the main thread. */
    fun getArticle(beaconId: String, id: String): ArticleDetailsApi = apiService.getArticle(beaconId, id)
}
