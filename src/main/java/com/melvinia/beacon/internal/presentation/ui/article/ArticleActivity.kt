/*
 * Shows one article for the id or link passed in its Intent. On first creation it dispatches
 * LoadArticle to the presenter registered as article, then renders the Loading, ArticleLoaded and
 * Error states it gets back. Every state first hides the spinner and the error view, so only the
 * current state's views remain. Retrying from the error view dispatches the same Intent value
 * again.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.text.HtmlCompat
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_article.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * One docs article, opened by its id or its docs link.
 */
internal class ArticleActivity : BeaconBaseActivity() {
    /**
     * Resolved lazily from the container under the article qualifier, and kept across re-creation.
     */
    override val presenter: Presenter by viewModel(named("article"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)
        articleToolbar.setBackgroundColor(colorPalette.primaryColor())
        articleClose.setOnClickListener { finish() }
        bindPresenter()
        // A re-created screen keeps the presenter's state.
        if (savedInstanceState == null) loadArticle()
    }

    private fun loadArticle() = presenter.dispatch(LoadArticle(intent.getStringExtra(EXTRA_URL).orEmpty()))

    override fun onState(state: ViewState) {
        articleLoading.hide()
        articleErrorView.hide()
        when (state) {
            is ViewState.Loading -> articleLoading.show()
            is ArticleLoaded -> {
                articleTitle.text = state.article.title
                // The body arrives as HTML; compact mode separates block elements with single line
                // breaks.
                articleBody.text = HtmlCompat.fromHtml(state.article.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
            is ViewState.Error -> articleErrorView.setErrorType(
                BeaconErrorView.ErrorType.BeaconViewStateError(state.error, BeaconErrorView.ErrorAction { loadArticle() })
            ).show()
        }
    }

    /**
     * ArticleReducer emits no events, so there is nothing to handle here.
     */
    override fun onEvent(event: ViewEvent) = Unit

    companion object {
        private const val EXTRA_URL = "com.melvinia.beacon.ui.EXTRA_ARTICLE_URL"

        /**
         * Callers start the screen with this Intent, so the extra key stays private to the
         * activity.
         */
        fun create(context: Context, url: String): Intent =
            Intent(context, ArticleActivity::class.java).putExtra(EXTRA_URL, url)
    }
}
