/*
 * Shows the message-sent confirmation with a close button, plus a button to view conversations
 * when that is enabled. The text and buttons are built once in init, and each render call only
 * updates the second button's visibility and replaces both click listeners.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.extensions.ui.setVisible
import com.melvinia.beacon.ui.R

/** Shown once the message is sent; previous conversations are offered when enabled. */
internal class MessageSentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Created here, added in init so the order is text, view conversations, close.
     */
    private val viewConversations = Button(context).apply { id = R.id.messageViewConversations }
    private val close = Button(context).apply { id = R.id.messageSentClose }

    init {
        orientation = VERTICAL
        addView(TextView(context).apply { setText(R.string.hs_beacon_message_sent) })
        addView(viewConversations.apply { setText(R.string.hs_beacon_view_conversations) })
        addView(close.apply { setText(R.string.hs_beacon_close) })
    }

    /**
     * Each call replaces both listeners; the view-conversations button is hidden rather than
     * disabled when off.
     */
    fun renderConversationSentSuccessfully(conversationsEnabled: Boolean, onClose: () -> Unit, onViewConversations: () -> Unit) {
        viewConversations.setVisible(conversationsEnabled)
        viewConversations.setOnClickListener { onViewConversations() }
        close.setOnClickListener { onClose() }
    }
}
