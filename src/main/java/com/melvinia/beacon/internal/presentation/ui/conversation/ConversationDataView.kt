/*
 * Switches the conversation screen between its list, its loading view and its error view, keeping
 * exactly one of them visible. Callers give it the adapter, and a retry to run on errors.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.conversation.mvi.LoadResult
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.view.*

/**
 * The conversation's list, its loading view and its error view, one at a time.
 */
internal class ConversationDataView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun bindAdapter(adapter: RecyclerView.Adapter<*>) {
        recyclerView.adapter = adapter
    }

    /** True when the list is at its top, where a pull refreshes. */
    fun canScroll() = !recyclerView.canScrollVertically(-1)

    fun showLoading() = showOnly(conversationLoading)

    fun showList() = showOnly(recyclerView)

    fun showError(error: LoadResult.Error, retry: () -> Unit) {
        // The retry lambda runs when the error view's action is used.
        conversationErrorView.setErrorType(BeaconErrorView.ErrorType.BeaconViewStateError(error.error, BeaconErrorView.ErrorAction { retry() }))
        showOnly(conversationErrorView)
    }

    // Views that are not chosen become GONE, so they are neither drawn nor measured.
    private fun showOnly(view: View) = listOf(recyclerView, conversationLoading, conversationErrorView).forEach {
        it.visibility = if (it == view) View.VISIBLE else View.GONE
    }
}
