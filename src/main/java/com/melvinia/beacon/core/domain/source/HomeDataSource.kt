/*
 * Builds the home screen's article list, either from suggestions the host stored in the datastore
 * or from the beacon's own list on the server.
 */
package com.melvinia.beacon.core.domain.source

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.service.BeaconApiService
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithId
import com.melvinia.beacon.model.SuggestedArticle.SuggestedLink

internal class HomeDataSource(private val apiService: BeaconApiService, private val datastore: BeaconDatastore) {
    /** The host's suggestions when it set any (a link opens as a docs link), else the beacon's. Blocks. */
    fun suggestions(): List<ArticleUI> {
        val beaconId = datastore.beaconId.orEmpty()
        // Each SuggestedArticleWithId costs one getArticle request, made in order, to fetch its
        // title, and one failing request throws out of the whole call. If the host list is empty
        // or unset, the mapped list is empty and ifEmpty falls back to getSuggestions.
        return datastore.suggestionArticles.orEmpty().map {
            when (it) {
                is SuggestedArticleWithId -> ArticleUI(it.id, apiService.getArticle(beaconId, it.id).title)
                is SuggestedLink -> ArticleUI(it.url, it.text)
            }
        }.ifEmpty { apiService.getSuggestions(beaconId) }
    }
}
