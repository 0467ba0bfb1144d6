/*
 * Lets a list's scroll listener map a position to its conversation, open that conversation and
 * tell whether the row responds. The mapping is left to subclasses, which reach the layout manager
 * through manager.
 */
package com.melvinia.beacon.internal.presentation.common.list

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A scroll listener over a list's layout manager that knows the conversation behind each position.
 */
internal abstract class LayoutManagerWrapper(protected val manager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    abstract fun getConversationId(position: Int): String

    abstract fun openConversation(position: Int, id: String)

    abstract fun isItemEnabled(position: Int): Boolean
}
