package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import com.melvinia.beacon.ui.R

/**
 * The texts the screens show, from the library's string resources.
 */
class StringResolver(private val context: Context) {
    fun errorTitle() = context.getString(R.string.hs_beacon_error_title)

    fun errorMessage() = context.getString(R.string.hs_beacon_error_message)

    fun retryLabel() = context.getString(R.string.hs_beacon_retry)

    fun searchHint() = context.getString(R.string.hs_beacon_search_hint)

    fun noResultsMessage() = context.getString(R.string.hs_beacon_no_results)

    fun contactLinkText() = context.getString(R.string.hs_beacon_contact_link)

    fun contactActionLabel() = context.getString(R.string.hs_beacon_contact_action)
}
