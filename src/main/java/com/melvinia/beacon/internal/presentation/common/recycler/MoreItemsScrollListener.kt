/*
 * Tracks paging state across scroll events. onScrolled asks for the next page and sets loading.
 * When the page arrives, the owner must call stopLoading or enableLoadMore, or markLastPage if no
 * pages remain. reset starts over.
 */
package com.melvinia.beacon.internal.presentation.common.recycler

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the list is scrolled to its last item, unless a page is loading or
 * the last page was reached. Pages count from 1 after the first load.
 */
internal abstract class MoreItemsScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    private var currentPage = 0
    private var loading = false
    private var hasMore = true

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val totalItemsCount = layoutManager.itemCount
        // An empty list never asks for a page, so the first page must be loaded some other way.
        if (loading || !hasMore || totalItemsCount == 0) return
        // Example: with 20 items and position 19 visible, currentPage goes from 0 to 1 and
        // onLoadMore gets 1. Further scrolls do nothing until loading is cleared.
        if (layoutManager.findLastVisibleItemPosition() >= totalItemsCount - 1) {
            loading = true
            currentPage++
            onLoadMore(currentPage, totalItemsCount, recyclerView)
        }
    }

    fun startLoading() = setLoadingEnabled(true)

    fun stopLoading() = setLoadingEnabled(false)

    fun setLoadingEnabled(isLoading: Boolean) {
        loading = isLoading
    }

    fun markLastPage() = disableLoadMore()

    fun disableLoadMore() {
        hasMore = false
    }

    /** Ends the page that was loading, and asks for the next one again. */
    fun enableLoadMore() {
        hasMore = true
        loading = false
    }

    /** Starts again from the first page. */
    fun reset() {
        currentPage = 0
        loading = false
        hasMore = true
    }
}
