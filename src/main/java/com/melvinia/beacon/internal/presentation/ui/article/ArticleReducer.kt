/*
 * Loads one article for the article screen. dispatch reduces the id or link in LoadArticle to an
 * id, and load either serves the article from ArticleCache or fetches it through the scheduler.
 * The result or the failure is posted as a state.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.source.article.ArticleCache
import com.melvinia.beacon.core.domain.source.article.ArticleDataSource
import com.melvinia.beacon.internal.domain.model.ArticleDetailsApi
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

internal class LoadArticle(val idOrUrl: String)

internal class ArticleLoaded(val article: ArticleDetailsApi) : ViewState()

internal class ArticleReducer(
    private val articleDataSource: ArticleDataSource,
    private val articleCache: ArticleCache,
    private val presentationScheduler: PresentationScheduler,
    private val datastore: BeaconDatastore
) : BaseBeaconViewStateReducer() {

    override fun dispatch(action: Any) {
        // Other action types are ignored. With no /article/ segment, both substring calls return
        // their input, so an id such as 42 passes unchanged. A link ending in /article/42 with no
        // further slash also gives 42.
        if (action is LoadArticle) load(articleId(action.idOrUrl))
    }

    /**
     * An article already loaded in this process is shown without asking the server again.
     */
    private fun load(id: String) {
        articleCache[id]?.let { return setViewState(ArticleLoaded(it)) }
        setViewState(ViewState.Loading)
        // Any Exception from the fetch becomes an Error state, and the retry in ArticleActivity
        // dispatches LoadArticle again.
        presentationScheduler.execute {
            postViewState(
                try {
                    ArticleLoaded(articleDataSource.getArticle(datastore.beaconId.orEmpty(), id).also { articleCache.put(it) })
                } catch (e: Exception) {
                    ViewState.Error(e)
                }
            )
        }
    }

    /**
     * A docs link such as https://docs.example/article/42/some-title names the article 42; anything
     * else is taken as the id itself.
     */
    private fun articleId(idOrUrl: String) = idOrUrl.substringAfter("/article/").substringBefore('/')
}
