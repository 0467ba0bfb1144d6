/*
 * Gives every thread the same insets from one spacing value, which stays 0 until
 * setHorizontalSpacing is called.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the threads: the horizontal spacing on both sides and below each thread.
 */
internal class ConversationItemDecoration(
    recyclerView: RecyclerView,
    context: Context,
    activity: ConversationActivity,
    layoutManager: LinearLayoutManager
) : RecyclerView.ItemDecoration() {
    private var horizontalSpacing = 0

    fun setHorizontalSpacing(spacing: Int) {
        horizontalSpacing = spacing
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The order is left, top, right, bottom. A spacing of 16 gives 16, 0, 16 and 16, so
        // threads are separated only by the bottom inset.
        outRect.set(horizontalSpacing, 0, horizontalSpacing, horizontalSpacing)
    }
}
