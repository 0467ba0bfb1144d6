/*
 * Drives the home screen: it loads suggestions, runs docs searches page by page, and emits the
 * states HomeActivity draws. Actions come through dispatch. The work runs on the presentation
 * scheduler, and results come back with postViewState. Pages already fetched for the current query
 * pile up in results, and each new page is appended to them. The next page number comes from the
 * SearchResults state on screen, not from the action.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.core.domain.settings.MessageSettings
import com.melvinia.beacon.core.domain.source.ConversationDataSource
import com.melvinia.beacon.core.domain.source.HomeDataSource
import com.melvinia.beacon.core.domain.source.article.ArticleRepository
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.PresentationScheduler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

/** Loads the config, then the suggestions. */
internal object LoadHome

/** A blank query shows the suggestions. */
internal class Search(val query: String, val page: Int)

/**
 * The suggested articles, shown on load and for a blank query.
 */
internal class Suggestions(val articles: List<ArticleUI>) : ViewState()
/**
 * A search's first page is loading.
 */
internal class Searching(val query: String) : ViewState()

/** The pages so far; loadingMore while the next one loads. */
internal class SearchResults(val articles: List<ArticleUI>, val hasMore: Boolean, val page: Int, val loadingMore: Boolean = false) : ViewState()
/**
 * getInTouch mirrors whether messaging is enabled, which decides if the contact option is offered.
 */
internal class NoResults(val getInTouch: Boolean) : ViewState()
/**
 * retry is the action dispatched again when the user retries.
 */
internal class HomeError(error: Throwable, val retry: Any) : ViewState.Error(error)

internal class HomeReducer(
    private val homeDataSource: HomeDataSource,
    private val articleRepository: ArticleRepository,
    private val presentationScheduler: PresentationScheduler,
    private val messageSettings: MessageSettings,
    private val conversationDataSource: ConversationDataSource
) : BaseBeaconViewStateReducer() {

    /**
     * All articles fetched so far for the current query, in page order.
     */
    private var results = emptyList<ArticleUI>()

    /**
     * Each branch is tried in order, so a blank query wins over the page checks.
     */
    override fun dispatch(action: Any) {
        when {
            // The config is loaded before the suggestions, and a failure in either retries the
            // whole LoadHome.
            action == LoadHome -> load(action) { conversationDataSource.loadConfig(); Suggestions(homeDataSource.suggestions()) }
            action !is Search -> Unit
            action.query.isBlank() -> load(action) { Suggestions(homeDataSource.suggestions()) }
            // The action's page number is only used to tell a first page from a later one.
            action.page == 0 -> search(action.query, 0)
            // Next pages only after a shown page that has more (not while a first page loads),
            // counted here so that a re-created list's count does not matter.
            else -> (currentViewState as? SearchResults)?.takeIf { it.hasMore }?.let { search(action.query, it.page + 1) }
        }
    }

    /**
     * Page 0 starts from an empty results list and shows Searching. A later page shows the results
     * so far with loadingMore set and hasMore false, so further next-page requests are ignored
     * until that page arrives.
     */
    private fun search(query: String, page: Int) {
        if (page == 0) results = emptyList()
        setViewState(if (page == 0) Searching(query) else SearchResults(results, false, page, true))
        // A failed page is retried from the first.
        load(Search(query, 0)) {
            val found = articleRepository.search(query, page)
            // The new page is appended to the earlier pages, so the state always holds the full
            // list.
            results = results + found.articles
            // NoResults only when nothing was found over all pages: page 0 with no hits gives
            // NoResults, while page 1 with no hits after 10 earlier hits shows those 10.
            if (results.isEmpty()) NoResults(messageSettings.messagingEnabled) else SearchResults(results, found.hasMore, page)
        }
    }

    /**
     * Runs work on the presentation scheduler and posts its state; any Exception becomes a
     * HomeError that retries with the given action.
     */
    private fun load(retry: Any, work: () -> ViewState) = presentationScheduler.execute {
        postViewState(try { work() } catch (e: Exception) { HomeError(e, retry) })
    }
}
