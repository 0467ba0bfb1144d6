/*
 * Each result is both a ViewState and a LoadResult, so the screen handles it on the common
 * view-state path and can still match it by LoadResult. Error reuses ViewState.Error for its
 * throwable.
 */
package com.melvinia.beacon.core.conversation.mvi

import com.melvinia.beacon.core.conversation.model.ConversationContent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationItem

/**
 * The conversation screen's view states: the first page, a later page, or a failed load.
 */
internal interface LoadResult {
    class Items(val items: ConversationContent) : ViewState(), LoadResult
    class Page(val items: List<ConversationItem>, val hasMore: Boolean) : ViewState(), LoadResult
    class Error(error: Throwable) : ViewState.Error(error), LoadResult
}
