/*
 * Toggles a shadow view as a NestedScrollView moves: visible at any scrollY above 0, and invisible
 * at the top while keeping its space.
 */
package com.melvinia.beacon.internal.presentation.common.scroll

import android.view.View
import androidx.core.widget.NestedScrollView

/**
 * Shows the shadow while the content is scrolled away from its top.
 */
internal class ShadowScrollListener(private val shadow: View) : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        shadow.visibility = if (scrollY > 0) View.VISIBLE else View.INVISIBLE
    }
}
