/*
 * Shows one conversation, whose id comes from an intent extra, and sends user actions as events to
 * a presenter that Koin resolves under the "conversation" qualifier. Results come back through
 * onState, which renders loaded content, extra pages, errors, loading and clearing, and through
 * onEvent, which handles one-off actions such as opening an article or a file. The adapter, the
 * lateinit scroll listener and the isLoading flag are shared state. A load sets the flag and
 * starts the listener, and content or error states reset them. Results from the reply screen
 * switch between the reply button and the draft reply button.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.conversation.model.ConversationContent
import com.melvinia.beacon.core.conversation.mvi.ConversationEvent
import com.melvinia.beacon.core.conversation.mvi.LoadResult
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.list.LayoutManagerWrapper
import com.melvinia.beacon.internal.presentation.common.recycler.MoreItemsScrollListener
import com.melvinia.beacon.internal.presentation.common.recycler.ScrollShadowListener
import com.melvinia.beacon.internal.presentation.common.recycler.reset
import com.melvinia.beacon.internal.presentation.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.presentation.extensions.ui.applyColors
import com.melvinia.beacon.internal.presentation.extensions.ui.finishWith
import com.melvinia.beacon.internal.presentation.extensions.ui.getStringExtra
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.setVisible
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.ui.showMessage
import com.melvinia.beacon.internal.presentation.extensions.openFile
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyActivity
import com.melvinia.beacon.ui.R
import java.io.File
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class ConversationActivity : BeaconBaseActivity() {
    /**
     * Resolved lazily through Koin's viewModel delegate, so it is scoped like an AndroidX
     * ViewModel rather than to this activity instance; onCreate attaches the view to it.
     */
    private val dispatcher: Presenter by viewModel(named("conversation"))
    /**
     * Keeps onResume from starting a second load while one is in flight. It is set in
     * loadConversation and cleared only in showContent and showError.
     */
    private var isLoading: Boolean = false
    private lateinit var moreItemsScrollListener: MoreItemsScrollListener

    private val conversationId: String
        get() = getStringExtra(EXTRA_MESSAGE)

    /**
     * Built lazily on first use. The insert callback first adds the items to the adapter at the
     * given position, then tells the presenter with ItemsLoaded, so the presenter sees the items
     * only once they are in the list.
     */
    private val adapter: ConversationAdapter by lazy {
        ConversationAdapter(conversationId, ::dispatchAttachmentDownload, { position, items ->
            adapter.insertItems(position, items)
            dispatcher.dispatch(ConversationEvent.ItemsLoaded)
        }, stringResolver, ::dispatchUrlOpen)
    }

    /**
     * Layout, recycler and listeners are set up before attach, so any state the presenter pushes
     * finds the views and the lateinit scroll listener already initialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        setupRecyclerView()
        setupClickListeners()
        dispatcher.attach(this)
    }

    private fun setupRecyclerView() {
        conversationRefreshLayout.apply {
            setOnRefreshListener {
                loadConversation()
            }
            // The refresh layout asks the data view through canScroll whether a pull may begin.
            setViewDelegate(object : ViewDelegate {
                override fun isReadyForPull(): Boolean = conversationDataView.canScroll()
            })
            setColorSchemeColors(colorPalette.colors())
        }

        conversationDataView.bindAdapter(adapter)

        recyclerView.apply {
            (layoutManager as LinearLayoutManager).apply {
                // With reverseLayout, adapter position 0 is placed at the bottom edge, which is
                // why showContent scrolls to position 0 after a load.
                stackFromEnd = true
                reverseLayout = true
                // Assigned here and used later by loadConversation, showList, showContent,
                // showPage and onEvent, so every load must come after this setup. It reports its
                // page number to dispatchLoadMore.
                moreItemsScrollListener = object : MoreItemsScrollListener(this) {
                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                        dispatchLoadMore(page)
                    }
                }
            }
            isClickable = false
            addOnScrollListener(moreItemsScrollListener)
            // Gives ConversationLayoutManager the activity, so it can look up adapter items by
            // position.
            addOnScrollListener(ConversationLayoutManager(layoutManager as LinearLayoutManager, this@ConversationActivity, layoutManager as LinearLayoutManager))
            addOnScrollListener(ScrollShadowListener(conversationScrollableContentShadow))
            // No layout animation runs when the list is re-rendered after each state.
            layoutAnimation = null
            addItemDecoration(
                ConversationItemDecoration(
                    this,
                    context,
                    this@ConversationActivity,
                    this.layoutManager as LinearLayoutManager
                ).apply {
                    setHorizontalSpacing(
                        resources.getDimensionPixelSize(R.dimen.hs_beacon_conversation_divider_horizontal_spacing)
                    )
                }
            )
        }

        conversationOpenReplyButton.applyColors(colorPalette)
    }

    private fun setupClickListeners() {
        // The close button and the back button both finish with RESULT_OK.
        conversationCloseImage.setOnClickListener { finishWith(Activity.RESULT_OK) }
        conversationOpenReplyButton.setOnClickListener { openReply() }
        conversationOpenDraftReplyButton.setOnClickListener { openReply() }
    }

    override fun refreshButtonLabels() {
        conversationOpenReplyButton.text = stringResolver.replyButtonLabel()
        conversationOpenDraftReplyButton.text = stringResolver.draftReplyButtonLabel()
    }

    private fun dispatchUrlOpen(url: String, linkedArticleIds: Map<String, String>) {
        dispatcher.dispatch(ConversationEvent.OpenUrl(url, linkedArticleIds))
    }

    private fun dispatchLoadMore(page: Int) {
        dispatcher.dispatch(ConversationEvent.OpenAttachment(conversationId, page))
    }

    private fun dispatchAttachmentDownload(attachment: BeaconAttachment, conversationId: String) {
        dispatcher.dispatch(ConversationEvent.DownloadAttachment(conversationId, attachment))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The reply check runs first. For example, requestCode 99 with resultCode 100 shows the
        // draft button and hides the reply button. Code 99 with RESULT_OK shows the empty-state
        // message and reloads. Any other pair goes to the superclass.
        when {
            isReplyResult(requestCode, resultCode) ->
                setReplyButtons(hasDraft = resultCode == RESULT_REPLY_DRAFT)
            isComposeResult(requestCode, resultCode) ->
                showEmptyState()
            else ->
                super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun isComposeResult(requestCode: Int, resultCode: Int) =
        requestCode == REQUEST_CODE_COMPOSE_MESSAGE && resultCode == Activity.RESULT_OK

    private fun isReplyResult(requestCode: Int, resultCode: Int) =
        requestCode == REQUEST_CODE_COMPOSE_MESSAGE &&
            (resultCode == RESULT_REPLY_DRAFT || resultCode == RESULT_REPLY_SENT)

    override fun onBackPressed() {
        finishWith(Activity.RESULT_OK)
    }

    override fun onResume() {
        super.onResume()
        getIfNeeded()
    }

    private fun getIfNeeded() {
        // Loads only when the adapter is empty and no load is running. Items restored from saved
        // state therefore keep onResume from fetching again.
        if (adapter.getItems().isEmpty()) {
            if (!isLoading) {
                loadConversation()
            }
        }
    }

    /**
     * Sets RESULT_OK before reloading, so the calling screen is told that something changed.
     */
    private fun showEmptyState() {
        conversationDataView.showMessage(stringResolver.emptyStateMessage())
        setResultAndLoad()
    }

    private fun loadConversation() {
        // An empty id finishes the screen without sending any event.
        if (conversationId.isEmpty()) {
            finish()
        } else {
            isLoading = true
            // The scroll listener is marked as loading before the event goes out, so the paging
            // state matches the request in flight.
            moreItemsScrollListener.startLoading()
            dispatcher.dispatch(ConversationEvent.LoadConversation(conversationId))
        }
    }

    private fun setResultAndLoad() {
        setResult(Activity.RESULT_OK)
        loadConversation()
    }

    private fun clearItems() {
        adapter.clearItems()
    }

    /**
     * Clears the adapter's paging state and stops listener loading before showing the list
     * message.
     */
    private fun showList() {
        adapter.reset()
        moreItemsScrollListener.stopLoading()
        recyclerView.showMessage(stringResolver.listMessage())
    }

    private fun setReplyButtons(hasDraft: Boolean) {
        // Exactly one of the two buttons is visible: the draft button when a draft exists,
        // otherwise the plain reply button.
        conversationOpenDraftReplyButton.setVisible(hasDraft)
        conversationOpenReplyButton.setVisible(hasDraft.not())
    }

    private fun openReply() {
        ComposeReplyActivity.start(this, conversationId)
    }

    private fun showLoading() {
        // While the pull-to-refresh spinner is showing, the data view's own loading indicator is
        // not added.
        if (conversationRefreshLayout.isRefreshing.not()) {
            conversationDataView.showLoading()
        }
    }

    /**
     * Ends both loading flags, marks the last page when hasMore is false, and replaces the list
     * with submitList. It scrolls to position 0 and shows the shadow only when the adapter holds
     * at least one item.
     */
    private fun showContent(conversationContent: ConversationContent) {
        refreshButtonLabels()
        isLoading = false
        conversationRefreshLayout.isRefreshing = false
        conversationTitle.text = conversationContent.title
        if (conversationContent.hasMore.not()) moreItemsScrollListener.markLastPage()
        adapter.setFooterVisible(conversationContent.showFooter)
        adapter.submitList(conversationContent.items)
        conversationDataView.showList()
        if (adapter.itemCount > 0) {
            recyclerView.scrollToPosition(0)
            conversationScrollableContentShadow.show()
        }

        setReplyButtons(conversationContent.canReply)
    }

    private fun showError(error: LoadResult.Error) {
        conversationRefreshLayout.isRefreshing = false
        isLoading = false
        // loadConversation is passed as the retry action. Both reply buttons are shown whatever
        // canReply was before.
        conversationDataView.showError(error, ::loadConversation)
        conversationOpenReplyButton.show()
        conversationOpenDraftReplyButton.show()
    }

    /**
     * Unlike showContent, a page is appended with addItems after reset instead of replacing the
     * list. hasMore false marks the listener's last page.
     */
    private fun showPage(content: LoadResult.Page) {
        adapter.reset()
        moreItemsScrollListener.stopLoading()
        if (content.hasMore.not()) moreItemsScrollListener.markLastPage()
        adapter.addItems(content.items)
    }

    private fun openFile(file: File) {
        // ActivityNotFoundException leads to the no-app message. Any other error leads to the
        // generic file error message.
        openFile(
            file = file,
            onError = { e ->
                when (e) {
                    is ActivityNotFoundException -> {
                        conversationDataView.showMessage(stringResolver.noAppMessage())
                    }
                    else -> {
                        conversationDataView.showMessage(stringResolver.fileErrorMessage())
                    }
                }
            }
        )
    }

    private fun openArticle(url: String) {
        startActivity(ArticleActivity.create(this, url))
    }

    /**
     * Replaces the adapter contents completely with the given items.
     */
    private fun setItems(items: List<ConversationItem>) {
        adapter.clear()
        adapter.addItems(items)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving the items lets onRestoreInstanceState, which runs before onResume, refill the
        // adapter, so getIfNeeded skips the reload.
        outState.putParcelableArrayList(SAVE_CONVERSATION, adapter.getItems())
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing key gives null, and the adapter is left as it is.
        savedInstanceState.getParcelableArrayList<ConversationItem>(SAVE_CONVERSATION)?.also {
            setItems(it)
        }
    }

    /**
     * Exposes the Koin-resolved presenter to the base activity.
     */
    override val presenter get() = dispatcher

    override fun onEvent(event: ViewEvent) {
        when (event) {
            is ViewEvent.Loading -> moreItemsScrollListener.setLoadingEnabled(true)
            is ViewEvent.Idle -> moreItemsScrollListener.setLoadingEnabled(false)
            is ViewEvent.ShowSearch -> showSearchResults(event.query)
            is ViewEvent.ShowFiltered -> showFilteredList(event.query)
            is ViewEvent.OpenArticle -> openArticle(event.url)
            is ViewEvent.SetItems -> openFile(event.file)
        }
    }

    private fun showFilteredList(query: String) {
        recyclerView.showMessage(stringResolver.filteredMessage(query))
    }

    private fun showSearchResults(query: String) {
        recyclerView.showMessage(stringResolver.searchMessage(query))
    }

    override fun onState(state: ViewState) {
        // Sealed-style mapping from presenter state to rendering: Items replaces the list, Page
        // appends to it, Error shows the retry view.
        when (state) {
            is LoadResult.Items -> showContent(state.items)
            is LoadResult.Page -> showPage(state)
            is LoadResult.Error -> showError(state)
            is ViewState.Loading -> showLoading()
            is ViewState.Clear -> clearItems()
            is ViewState.ShowList -> showList()
        }
    }

  /**
   * Adapts the activity's adapter to the LayoutManagerWrapper hooks, so the wrapper can ask for
   * ids and enabled state by adapter position.
   */
  class ConversationLayoutManager(
      manager: LinearLayoutManager,
      private val activity: ConversationActivity,
      linear: LinearLayoutManager
  ) : LayoutManagerWrapper(manager) {

    inner class ItemLookup : (Int) -> ConversationItem? {
      override fun invoke(position: Int): ConversationItem? {
        // Returns null when the item at that position is not a ConversationItem.
        return activity
            .adapter
            .getItem(position) as? ConversationItem
      }
    }

    private val itemLookup = ItemLookup()

    override fun getConversationId(position: Int): String {
      // Gives an empty string when the item, its conversation or its id is null.
      return itemLookup(position)
          ?.conversation()
          ?.id()
          .orEmpty()
    }

    override fun openConversation(
      position: Int,
      id: String
    ) {
      activity.dispatchUrlOpen(id, emptyMap())
    }

    override fun isItemEnabled(position: Int): Boolean {
      // Treats a position with no resolvable conversation as enabled.
      return itemLookup(position)
          ?.conversation()
          ?.enabled()
          ?: true
    }
  }

    /**
     * Request codes and result codes are separate value spaces, so REQUEST_CODE_CONVERSATION and
     * RESULT_REPLY_DRAFT can both be 100 without clashing.
     */
    companion object {
        private const val EXTRA_MESSAGE = "com.melvinia.beacon.ui.EXTRA_MESSAGE"
        private const val SAVE_CONVERSATION = "com.melvinia.beacon.ui.SAVE_CONVERSATION"
        private const val REQUEST_CODE_COMPOSE_MESSAGE = 99
        private const val REQUEST_CODE_CONVERSATION = 100
        private const val RESULT_REPLY_DRAFT = 100
        private const val RESULT_REPLY_SENT = 101

        fun createIntent(
            context: Context,
            conversationId: String
        ): Intent {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of this screen to the top of the
            // task, clearing anything above it, instead of stacking another copy.
            return Intent(context, ConversationActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_MESSAGE, conversationId)
            }
        }

        /**
         * Starts for a result with REQUEST_CODE_CONVERSATION, using the preview's id as the
         * conversation id extra.
         */
        fun start(current: Activity, conversationPreview: ConversationPreviewApi) {
            val intent = Intent(current, ConversationActivity::class.java).apply {
                putExtra(EXTRA_MESSAGE, conversationPreview.id)
            }
            current.startActivityForResult(intent, REQUEST_CODE_CONVERSATION)
        }
    }
}
