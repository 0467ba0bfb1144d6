/*
 * Lists the user's conversations from the presenter registered as conversations. The first
 * creation dispatches page 1, and each onLoadMore from MoreItemsScrollListener dispatches a later
 * page. Each ConversationsLoaded state ends the listener's current load, marks the last page when
 * hasMore is false, and replaces the adapter's whole list. Loading, Error and an empty result show
 * the spinner or the message view instead, and a tapped row starts ConversationActivity.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.recycler.MoreItemsScrollListener
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_conversations.*
import kotlinx.android.synthetic.main.hs_beacon_item_conversation_thread.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * The identified user's previous conversations, newest first; a tap opens one.
 */
internal class ConversationsActivity : BeaconBaseActivity() {
    override val presenter: Presenter by viewModel(named("conversations"))
    /**
     * The lambda refers to this activity, so each re-created activity has its own adapter, which
     * starts ConversationActivity from itself.
     */
    private val adapter = ConversationsAdapter { ConversationActivity.start(this, it) }
    /**
     * Assigned in onCreate before bindPresenter. onState reads it, and reading a lateinit before
     * it is assigned throws.
     */
    private lateinit var moreItemsScrollListener: MoreItemsScrollListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversations)
        conversationsClose.setOnClickListener { finish() }
        val layoutManager = LinearLayoutManager(this)
        moreItemsScrollListener = object : MoreItemsScrollListener(layoutManager) {
            // The listener's page plus one is dispatched, so if it reports page 1, page 2 is
            // requested.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) =
                presenter.dispatch(LoadConversations(page + 1))
        }
        conversationsList.layoutManager = layoutManager
        conversationsList.adapter = adapter
        conversationsList.addOnScrollListener(moreItemsScrollListener)
        bindPresenter()
        // A re-created activity dispatches nothing, so page 1 is not fetched again.
        if (savedInstanceState == null) loadConversations()
    }

    private fun loadConversations() = presenter.dispatch(LoadConversations(1))

    override fun onState(state: ViewState) {
        // Both views are hidden first, so only the arriving state's views end up shown.
        conversationsLoading.hide()
        conversationsMessage.hide()
        when (state) {
            is ViewState.Loading -> conversationsLoading.show()
            is ConversationsLoaded -> {
                moreItemsScrollListener.stopLoading()
                if (!state.hasMore) moreItemsScrollListener.markLastPage()
                // The setter redraws the whole list, so the state must carry every conversation to
                // be shown, not only the newest page.
                adapter.conversations = state.conversations
                // An empty result leaves the list empty and shows the no-conversations message in
                // its place.
                if (state.conversations.isEmpty()) conversationsMessage.setErrorType(
                    BeaconErrorView.ErrorType.NoResults(stringResolver.noConversationsTitle(), stringResolver.noConversationsMessage())
                ).show()
            }
            is ViewState.Error -> conversationsMessage.setErrorType(
                BeaconErrorView.ErrorType.BeaconViewStateError(state.error, BeaconErrorView.ErrorAction { loadConversations() })
            ).show()
        }
    }

    /**
     * Events from the conversations reducer are not handled here.
     */
    override fun onEvent(event: ViewEvent) = Unit

    private class ConversationsAdapter(private val onClick: (ConversationPreviewApi) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var conversations: List<ConversationPreviewApi> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = conversations.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_conversation_thread, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val conversation = conversations[position]
            holder.itemView.threadHeader.text = conversation.subject
            // Reuses the thread layout: the header holds the subject, and the body puts the
            // preview and the update time on two lines.
            holder.itemView.threadBody.text = "${conversation.preview}\n${conversation.updatedAt}"
            // Set on each bind, so a reused row opens the conversation it now shows.
            holder.itemView.setOnClickListener { onClick(conversation) }
        }
    }

    companion object {
        /**
         * Needs no extras, because the screen loads the list itself.
         */
        fun start(activity: Activity) = activity.startActivity(Intent(activity, ConversationsActivity::class.java))
    }
}
