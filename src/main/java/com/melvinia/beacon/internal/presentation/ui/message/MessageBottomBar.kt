/*
 * Lays out the contact form's attach and send buttons in a row and connects them to the given
 * callbacks. The buttons are built once in order, and render refreshes their visibility, enabled
 * state and listeners.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import com.melvinia.beacon.internal.presentation.extensions.ui.setVisible
import com.melvinia.beacon.ui.R

/** The contact form's attach and send buttons. */
internal class MessageBottomBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val attach = button(R.id.messageAttach, R.string.hs_beacon_attach)
    private val send = button(R.id.messageSend, R.string.hs_beacon_send)

    /**
     * Sets the id and text, then adds the button to this layout, so the declaration order is the
     * on-screen order.
     */
    private fun button(id: Int, text: Int) = Button(context).apply {
        this.id = id
        setText(text)
    }.also { addView(it) }

    /**
     * Each call replaces both listeners; attach is hidden when attachments aren't allowed, and
     * send is only disabled, not hidden.
     */
    fun render(allowAttachments: Boolean, enabled: Boolean, onAttach: () -> Unit, onSend: () -> Unit) {
        attach.setVisible(allowAttachments)
        attach.setOnClickListener { onAttach() }
        send.isEnabled = enabled
        send.setOnClickListener { onSend() }
    }
}
