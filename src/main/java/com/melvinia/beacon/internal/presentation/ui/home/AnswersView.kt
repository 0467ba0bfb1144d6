/*
 * A custom LinearLayout that shows article search results: a search field in an app bar, a
 * recycler of articles with skeleton and paged loading, and a message view for errors or empty
 * results. setListeners must run after inflation and before any show or update method, because it
 * creates the adapter, scroll listener and skeleton helper that those methods read as lateinit
 * fields. Each show method switches visibility between the recycler and the message view. Most of
 * them also call resetLoadingState, which cancels a pending delayed article fill, hides the
 * skeleton and resets paging. Both a keyboard search and a scroll-triggered page load go out
 * through the same onSearch callback, with a page number.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.core.di.BeaconKoinComponent
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.recycler.MoreItemsScrollListener
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView.ErrorAction
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView.ErrorType
import com.melvinia.beacon.internal.presentation.common.widget.ListPaddingDecoration
import com.melvinia.beacon.internal.presentation.common.widget.recyclerview.SkeletonLoadingHelper
import com.melvinia.beacon.internal.presentation.extensions.ui.applyColors
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.view.addTextWatcher
import com.melvinia.beacon.internal.presentation.extensions.view.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.view.fadeOut
import com.melvinia.beacon.internal.presentation.extensions.view.moveCursorToEnd
import com.melvinia.beacon.internal.presentation.extensions.view.setSearchAction
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_answers.view.*
import org.koin.core.inject

internal class AnswersView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

  private val stringResolver: StringResolver by inject()
  private val colors: AvatarColors by inject()
  private lateinit var articleAdapter: ArticleAdapter
  private lateinit var skeletonLoadingHelper: SkeletonLoadingHelper
  private lateinit var moreItemsScrollListener: MoreItemsScrollListener
  /**
   * Holds the delayed article fill posted by an animated showArticles, so resetLoadingState can
   * cancel it if another state is shown before its 400 ms delay ends.
   */
  private var pendingArticles: Runnable? = null

  override fun onFinishInflate() {
    super.onFinishInflate()
    // Inflates the layout into this view itself; the synthetic references such as
    // answersSearchView and answersArticleRecycler only resolve after this call.
    View.inflate(context, R.layout.hs_beacon_view_answers, this)
    applySearchHint()
    applyAppBarColors()
  }

  private fun applySearchHint() = answersSearchView.setHint(stringResolver.searchHint())

  private fun applyAppBarColors() =
      answersAppbarSearchContainer.applyColors(colors)

  /**
   * Shows the term in the search field with the cursor at its end and puts the skeleton over the
   * recycler; it neither clears the articles nor resets paging, which the next show method does.
   */
  fun showSearching(
    searchTerm: String
  ) {
    applyAppBarColors()
    answersSearchView.apply {
      setText(searchTerm)
      moveCursorToEnd()
      show()
    }
    skeletonLoadingHelper.show()
    answersArticleRecycler.show()
    answersMessageView.hide()
  }

  fun showArticles(
    articles: List<ArticleUI>,
    animate: Boolean
  ) {
    applyAppBarColors()
    applySearchHint()
    answersArticleRecycler.show()
    answersMessageView.hide()
    // Cancelling any earlier pending fill here, before a new one may be posted below, keeps two
    // quick animated calls from both setting articles.
    resetLoadingState()
    articleAdapter.clearArticles()
    if (animate) {
      answersSearchView.fadeIn(startDelay = 300, duration = 300)
      // With animate, the list is cleared at once and filled 400 ms later, then the layout
      // animation runs; the search field starts fading in at 300 ms.
      pendingArticles = Runnable {
        articleAdapter.setArticles(articles)
        answersArticleRecycler.scheduleLayoutAnimation()
      }.also { answersArticleRecycler.postDelayed(it, 400) }
    } else {
      answersSearchView.show()
      articleAdapter.setArticles(articles)
    }
  }

  /**
   * Handles later pages: unlike the show methods it leaves visibility and loading state alone,
   * only switching load-more on or off from hasMore and replacing the adapter's list.
   */
  fun updateArticles(
    articles: List<ArticleUI>,
    hasMore: Boolean,
    showLoadingFooter: Boolean
  ) {
    articleAdapter.setShowLoadingFooter(showLoadingFooter)
    if (!hasMore) {
      moreItemsScrollListener.disableLoadMore()
    } else {
      moreItemsScrollListener.enableLoadMore()
    }
    articleAdapter.setArticles(articles)
  }

  fun showPagedArticles(
    articles: List<ArticleUI>,
    hasMore: Boolean,
    showLoadingFooter: Boolean,
    animate: Boolean
  ) {
    applyAppBarColors()

    answersMessageView.hide()
    if (animate) {
      answersSearchView.fadeIn(startDelay = 300, duration = 300)
    } else {
      answersSearchView.show()
    }
    answersArticleRecycler.show()
    resetLoadingState()
    articleAdapter.clearArticles()
    // The loading footer is only requested when no pages remain; when hasMore is true, load-more
    // stays in whatever state moreItemsScrollListener.reset left it.
    if (!hasMore) {
      moreItemsScrollListener.disableLoadMore()
      if (showLoadingFooter) {
        articleAdapter.showLoadingFooter()
      }
    }
    articleAdapter.setArticles(articles)
  }

  fun showError(retry: () -> Unit) {
    answersArticleRecycler.hide()

    resetLoadingState()

    answersMessageView
        .setErrorType(
            ErrorType.GeneralError(
                title = stringResolver.errorTitle(),
                subtitle = stringResolver.errorMessage(),
                action = ErrorAction(action = { retry() })
            )
        )
        .show()
  }

  fun setListeners(
    onSearch: (String, Int) -> Unit,
    onSearchTextCleared: () -> Unit,
    articleClick: (ArticleUI) -> Unit,
    getInTouchClick: () -> Unit
  ) {
    setupSearchView(onSearch)
    val linearLayoutManager = LinearLayoutManager(context)
    // Page loads are skipped while the search field is blank, so scrolling a list with no search
    // term sends no request.
    moreItemsScrollListener = object : MoreItemsScrollListener(linearLayoutManager) {
      override fun onLoadMore(
        page: Int,
        totalItemsCount: Int,
        view: RecyclerView
      ) {
        val currentSearchTerm = answersSearchView.text.toString()
        if (currentSearchTerm.isNotBlank()) {
          onSearch(currentSearchTerm, page) // Load the next page
        }
      }
    }

    articleAdapter = ArticleAdapter(articleClick, getInTouchClick)
    answersArticleRecycler
        .apply {
          adapter = articleAdapter
          layoutManager = linearLayoutManager
          addItemDecoration(
              ListPaddingDecoration(
                  context = context,
                  gapRes = R.dimen.hs_beacon_card_list_item_gap,
                  topRes = R.dimen.hs_beacon_card_list_first_item_top_margin,
                  bottomRes = R.dimen.hs_beacon_card_list_last_item_bottom_margin
              )
          )
          applyColors(colors)
          addOnScrollListener(moreItemsScrollListener)
          layoutAnimation = AnimationUtils.loadLayoutAnimation(
              context,
              R.anim.hs_beacon_layout_animation_fade_in_and_move_up
          )
        }
    // The skeleton helper is bound to the recycler here, so showSearching and resetLoadingState
    // fail if called before setListeners.
    skeletonLoadingHelper = SkeletonLoadingHelper(answersArticleRecycler)
    answersSearchView.setOnClearListener { onSearchTextCleared() }
  }

  fun showNoResults(
    showGotoAsk: Boolean,
    gotoAsk: () -> Unit
  ) {
    applyAppBarColors()
    answersSearchView.show()
    articleAdapter.clearArticles()
    // The recycler fades out while the message view fades in below, so the two animations overlap.
    answersArticleRecycler.fadeOut()
    resetLoadingState()

    // With showGotoAsk, the subtitle joins three strings with single spaces and a button labelled
    // with the contact action label is added; otherwise only the no-results message is shown and
    // there is no action.
    val errorType = if (showGotoAsk) {
      ErrorType.NoResults(
          title = stringResolver.errorTitle(),
          subtitle = stringResolver.noResultsMessage() + " " + stringResolver
              .contactLinkText() + " " + stringResolver.contactActionLabel(),
          action = ErrorAction(
              buttonText = stringResolver.contactActionLabel(),
              action = { gotoAsk() }
          )
      )
    } else {
      ErrorType.NoResults(
          title = stringResolver.errorTitle(),
          subtitle = stringResolver.noResultsMessage()
      )
    }
    answersMessageView
        .setErrorType(errorType)
        .fadeIn(duration = 500)
  }

  fun refreshArticles() = articleAdapter.reloadArticles()

  fun resetArticles() = articleAdapter.setShowLoadingFooter(false)

  private fun resetLoadingState() {
    // Cancels the delayed fill from an animated showArticles so stale results cannot land after a
    // newer state is shown.
    answersArticleRecycler.removeCallbacks(pendingArticles)
    skeletonLoadingHelper.hide()
    moreItemsScrollListener.reset()
  }

  private fun setupSearchView(
    onSearch: (String, Int) -> Unit
  ) {
    answersSearchView.apply {
      setCursorVisible(false)
      setSearchAction(EditorInfo.IME_ACTION_SEARCH, true) {
        // A keyboard search always requests page 0 and, unlike onLoadMore, does not check for a
        // blank term.
        onSearch(text.toString(), 0)
      }
      // The cursor is only shown while there is a search term
      addTextWatcher {
        when (it) {
          "" -> setCursorVisible(false)
          else -> setCursorVisible(true)
        }
      }
    }
  }
}
