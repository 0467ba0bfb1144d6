/*
 * Lets a screen decide when pull-to-refresh may start: BeaconRefreshLayout asks its ViewDelegate,
 * and without one keeps SwipeRefreshLayout's own check.
 */
package com.melvinia.beacon.internal.presentation.common.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

interface ViewDelegate {
    /** True when a pull on the content should refresh it. */
    fun isReadyForPull(): Boolean
}

/**
 * A pull-to-refresh layout that asks its delegate whether a pull refreshes.
 */
internal class BeaconRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {
    private var viewDelegate: ViewDelegate? = null

    fun setViewDelegate(delegate: ViewDelegate) {
        viewDelegate = delegate
    }

    /**
     * SwipeRefreshLayout starts a refresh only when the child cannot scroll up, so a delegate that
     * is ready must become false here.
     */
    override fun canChildScrollUp() = viewDelegate?.isReadyForPull()?.not() ?: super.canChildScrollUp()
}
