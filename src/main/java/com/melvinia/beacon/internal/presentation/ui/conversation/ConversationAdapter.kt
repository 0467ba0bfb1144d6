/*
 * Keeps the threads in its own list and binds each one to the thread layout, with a ProgressBar
 * row after them while the footer is on. Each bind turns the HTML body into text whose links call
 * onUrlClick. It also adds one button per attachment, which calls onAttachmentClick with this
 * adapter's conversationId. submitList and clear replace or empty the list, while insertItems and
 * addItems insert a range.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_item_conversation_thread.view.*

/**
 * The threads of a conversation, then a loading footer while older threads are still to load.
 * Links in a thread go to onUrlClick with the thread's linked articles; attachments to
 * onAttachmentClick.
 */
internal class ConversationAdapter(
    private val conversationId: String,
    private val onAttachmentClick: (BeaconAttachment, String) -> Unit,
    private val onItemsInserted: (Int, List<ConversationItem>) -> Unit,
    private val stringResolver: StringResolver,
    private val onUrlClick: (String, Map<String, String>) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<ConversationItem>()
    private var footerVisible = false

    // Returns the adapter's own list, not a copy, so changes made through it skip the adapter's
    // notify calls.
    fun getItems() = items

    fun getItem(position: Int): Any? = items.getOrNull(position)

    fun submitList(list: List<ConversationItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addItems(list: List<ConversationItem>) = insertItems(items.size, list)

    fun insertItems(position: Int, list: List<ConversationItem>) {
        items.addAll(position, list)
        // Notifies only the inserted range. For example, inserting 2 items at position 0 of 5
        // moves the old items to positions 2 to 6.
        notifyItemRangeInserted(position, list.size)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun clearItems() = clear()

    fun setFooterVisible(visible: Boolean) {
        footerVisible = visible
        notifyDataSetChanged()
    }

    // With 3 threads and the footer on, the count is 4 and position 3 is the footer.
    override fun getItemCount() = items.size + if (footerVisible) 1 else 0

    override fun getItemViewType(position: Int) = if (position < items.size) THREAD else FOOTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
        if (viewType == THREAD) LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_conversation_thread, parent, false)
        else ProgressBar(parent.context)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer position has no item, so its ProgressBar is left as it was created.
        val item = items.getOrNull(position) ?: return
        val view = holder.itemView
        view.threadHeader.text = stringResolver.threadHeader(item.author, item.createdAt)
        view.threadBody.apply {
            text = linked(item)
            // Without LinkMovementMethod, the ClickableSpans would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        view.threadAttachments.apply {
            // Held views are reused, so buttons from an earlier thread must be removed before this
            // thread's buttons are added.
            removeAllViews()
            item.attachments.forEach { attachment ->
                addView(Button(context).apply {
                    text = attachment.filename
                    setOnClickListener { onAttachmentClick(attachment, conversationId) }
                })
            }
        }
    }

    private fun linked(item: ConversationItem): SpannableString {
        val text = SpannableString(HtmlCompat.fromHtml(item.body, HtmlCompat.FROM_HTML_MODE_COMPACT))
        // Each URLSpan is swapped for a ClickableSpan over the same range. A tap then reports the
        // link and the thread's linkedArticleIds instead of opening the link directly.
        text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onUrlClick(span.url, item.linkedArticleIds)
            }, text.getSpanStart(span), text.getSpanEnd(span), 0)
            text.removeSpan(span)
        }
        return text
    }

    private companion object {
        const val THREAD = 0
        const val FOOTER = 1
    }
}
