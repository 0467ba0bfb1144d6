/*
 * Shows the home screen, which has suggested articles and a docs search, and wires it to the
 * "home" presenter. The answers view reports searches, cleared text and taps. The activity turns
 * searches into Search actions and taps into navigation. Each state the presenter emits is drawn
 * by onState onto the same answers view. The presenter emits no events that this screen uses.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_home.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * Home: the suggested articles and the docs search.
 */
internal class HomeActivity : BeaconBaseActivity() {
    /**
     * Koin resolves this view model under the "home" qualifier, and it outlives activity
     * recreation.
     */
    override val presenter: Presenter by viewModel(named("home"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_home)
        // Clearing the text sends a blank Search, which the reducer answers with the suggestions
        // rather than a search.
        homeAnswers.setListeners(
            onSearch = { query, page -> presenter.dispatch(Search(query, page)) },
            onSearchTextCleared = { presenter.dispatch(Search("", 0)) },
            articleClick = { startActivity(ArticleActivity.create(this, it.id)) },
            getInTouchClick = ::getInTouch
        )
        bindPresenter()
        // Only a fresh start loads the home data; after recreation the kept view model already
        // holds it.
        if (savedInstanceState == null) presenter.dispatch(LoadHome)
    }

    private fun getInTouch() = SendMessageActivity.start(this)

    /**
     * A search's first page replaces the list; later pages update it, keeping the spinner while
     * loadingMore is set.
     */
    override fun onState(state: ViewState) {
        when (state) {
            is Suggestions -> homeAnswers.showArticles(state.articles, animate = false)
            is Searching -> homeAnswers.showSearching(state.query)
            is SearchResults ->
                if (state.page == 0) homeAnswers.showPagedArticles(state.articles, state.hasMore, false, animate = false)
                else homeAnswers.updateArticles(state.articles, state.hasMore, state.loadingMore)
            is NoResults -> homeAnswers.showNoResults(state.getInTouch, ::getInTouch)
            is HomeError -> homeAnswers.showError { presenter.dispatch(state.retry) }
        }
    }

    /**
     * No events are used on this screen.
     */
    override fun onEvent(event: ViewEvent) = Unit

    companion object {
        fun start(activity: Activity) = activity.startActivity(Intent(activity, HomeActivity::class.java))
    }
}
