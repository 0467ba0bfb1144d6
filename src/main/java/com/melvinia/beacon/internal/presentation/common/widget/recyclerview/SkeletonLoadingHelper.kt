/*
 * Dims the list to 30% opacity with show and restores full opacity with hide, without touching its
 * contents.
 */
package com.melvinia.beacon.internal.presentation.common.widget.recyclerview

import androidx.recyclerview.widget.RecyclerView

/** Dims the list while its next content loads. */
internal class SkeletonLoadingHelper(private val recycler: RecyclerView) {
    fun show() {
        recycler.alpha = 0.3f
    }

    fun hide() {
        recycler.alpha = 1f
    }
}
