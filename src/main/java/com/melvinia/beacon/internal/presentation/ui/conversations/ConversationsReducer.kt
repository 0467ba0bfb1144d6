/*
 * Loads one page of the user's conversations in the background and turns it into a view state.
 * Dispatching a LoadConversations action with the page number starts the load. Only page 1 shows
 * the loading state first, so later pages load while the current list stays on screen. The fetched
 * page is added to the conversations repository, and the list that call returns is what the screen
 * shows. Any failure becomes an error state.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.core.domain.source.conversation.ConversationsRepository
import com.melvinia.beacon.core.domain.source.message.ConversationsDataSource
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.concurrent.thread

/**
 * The 1-based page to fetch; 1 starts the list over and shows the loading state.
 */
internal class LoadConversations(val page: Int)

/**
 * The list the repository holds after adding the page, and whether pages remain after it.
 */
internal class ConversationsLoaded(val conversations: List<ConversationPreviewApi>, val hasMore: Boolean) : ViewState()

internal class ConversationsReducer(
    private val conversationsDataSource: ConversationsDataSource,
    private val conversationsRepository: ConversationsRepository
) : BaseBeaconViewStateReducer() {

    /**
     * Actions of any other type are ignored.
     */
    override fun dispatch(action: Any) {
        if (action !is LoadConversations) return
        if (action.page == 1) setViewState(ViewState.Loading)
        // The fetch runs on a new thread, so the result is handed back with postViewState rather
        // than setViewState.
        thread {
            postViewState(
                try {
                    val page = conversationsDataSource.page(action.page)
                    // hasMore compares the fetched page number with the page count: page 2 of 3
                    // gives true, page 3 of 3 gives false.
                    ConversationsLoaded(conversationsRepository.add(action.page, page.conversations), page.page < page.pages)
                } catch (e: Exception) {
                    // Any Exception from the fetch or the repository becomes the error state in
                    // place of a result.
                    ViewState.Error(e)
                }
            )
        }
    }
}
