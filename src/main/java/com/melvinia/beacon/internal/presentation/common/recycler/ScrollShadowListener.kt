/*
 * Toggles a shadow view by whether the list can still scroll up. Also adds reset(), which rebinds
 * every row of any adapter.
 */
package com.melvinia.beacon.internal.presentation.common.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the shadow while the list is scrolled away from its top.
 */
internal class ScrollShadowListener(private val shadow: View) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // INVISIBLE keeps the shadow's space, so the layout does not shift when it toggles.
        shadow.visibility = if (recyclerView.canScrollVertically(-1)) View.VISIBLE else View.INVISIBLE
    }
}

/** Redraws every row. */
internal fun RecyclerView.Adapter<*>.reset() = notifyDataSetChanged()
