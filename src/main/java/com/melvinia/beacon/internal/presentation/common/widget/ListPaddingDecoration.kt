/*
 * Adds vertical space around list items, resolving its three dimension resources once, when it is
 * built.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Space above the first item, between items and below the last, from dimension resources. */
internal class ListPaddingDecoration(context: Context, gapRes: Int, topRes: Int, bottomRes: Int) : RecyclerView.ItemDecoration() {
    private val sizes = listOf(gapRes, topRes, bottomRes).map { context.resources.getDimensionPixelSize(it) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val (gap, top, bottom) = sizes
        val position = parent.getChildAdapterPosition(view)
        // Example with three items: item 0 gets top; item 1 gets gap; item 2 gets gap above and
        // bottom below. A single item gets both top and bottom.
        outRect.set(0, if (position == 0) top else gap, 0, if (position == state.itemCount - 1) bottom else 0)
    }
}
