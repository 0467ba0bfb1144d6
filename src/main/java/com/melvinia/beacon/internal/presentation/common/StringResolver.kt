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

    val closeDescription: String get() = context.getString(R.string.hs_beacon_close)

    fun getEndedTitle() = context.getString(R.string.hs_beacon_chat_ended)

    fun getAgentsTitle() = context.getString(R.string.hs_beacon_chat_agents_title)

    fun getAgentsSubtitle() = context.getString(R.string.hs_beacon_chat_agents_subtitle)
}
