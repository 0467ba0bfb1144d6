/*
 * Tests ConversationActivity for an identified user against StubBeaconServer: loading, paging
 * older threads, refresh, links and attachments, load errors, replies with drafts, and recreation.
 * @Before stores conversation c1 with two threads, plus c2 owned by another email. The agent's
 * thread in c1 carries two links and a text attachment. The list shows the newest thread at
 * position 0, and scrolling up loads older pages.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ScreenTest
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest : ScreenTest() {

    /**
     * Twelve HTML lines per body, making each row tall.
     */
    private val longBody = (1..12).joinToString("<br>") { "line $it" }

    @Before
    fun conversation() {
        Beacon.identify("ann@example.com")
        server.putConversation("c1", "ann@example.com", "Refund")
        server.putThread("c1", "Agent", "See <a href=\"https://docs.example/article/a1/refunds\">refunds</a> and <a href=\"https://shop.example/\">shop</a>",
            attachment = Triple("f1", "receipt.txt", "paid".toByteArray()))
        server.putThread("c1", "Ann", "Thanks")
        server.putConversation("c2", "bob@example.com", "Not Ann's")
    }

    /**
     * Returns the controller, not the activity, so a test can recreate it.
     */
    private fun open(id: String) = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.createIntent(app, id)).setup()

    private val Activity.list get() = find<RecyclerView>(R.id.recyclerView)

    private fun Activity.rowText(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.find<TextView>(R.id.threadBody).text

    /**
     * Waits for at least count items and a bound first row, since rowText reads bound view
     * holders.
     */
    private fun loaded(activity: Activity, count: Int) = waitFor { (activity.list.adapter?.itemCount ?: 0) >= count && activity.list.findViewHolderForAdapterPosition(0) != null }

    @Test
    fun opensAConversation() {
        server.delayMillis = 200
        val activity = open("c1").get()
        // The 200 ms server delay keeps the loading view up long enough to see it.
        assertEquals(View.VISIBLE, activity.find<View>(R.id.conversationLoading).visibility)
        loaded(activity, 2)
        assertEquals("Refund", activity.find<TextView>(R.id.conversationTitle).text)
        assertEquals("Thanks", activity.rowText(0).toString())
        // An intent without a conversation id makes the activity finish at once.
        assertTrue(Robolectric.buildActivity(ConversationActivity::class.java, Intent(app, ConversationActivity::class.java)).setup().get().isFinishing)
    }

    @Test
    fun refreshesAndLoadsOlderPages() {
        // Pages of two: three page requests bring every thread in, and a further scroll asks for
        // no fourth page.
        server.pageSize = 2
        repeat(3) { server.putThread("c1", "Agent", "$longBody page $it") }
        val activity = open("c1").get()
        loaded(activity, 2)
        // Scrolling far up reaches the oldest loaded row, which asks for the next page.
        activity.list.scrollBy(0, -100000)
        waitFor { activity.list.adapter!!.itemCount >= 4 }
        activity.list.scrollBy(0, -100000)
        waitFor { activity.list.adapter!!.itemCount == 6 }
        assertEquals(3, server.requests.count { "threads?page" in it })
        activity.list.scrollBy(0, -100000)
        // waitFor { true } just drains the main looper once, so any request the scroll would send
        // has been made.
        waitFor { true }
        assertEquals(3, server.requests.count { "threads?page" in it })

        // The refresh listener is read by reflection from SwipeRefreshLayout's private field, so
        // onRefresh can be called without a swipe gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(activity.find(R.id.conversationRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refresh loads from page 1 again, making two requests for it in all.
        waitFor { server.requests.count { "threads?page=1" in it } == 2 }
    }

    @Test
    fun opensLinksAndAttachments() {
        val activity = open("c1").get()
        loaded(activity, 2)
        val body = activity.rowText(1) as Spanned
        // The agent's body holds two links in order: an article URL first, then an outside site.
        val (docs, outside) = body.getSpans(0, body.length, ClickableSpan::class.java)
        // An article link opens ArticleActivity inside the app; waitFor lets any background step
        // finish first.
        docs.onClick(activity.list)
        waitFor { true }
        assertEquals(ArticleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Other links start a view intent from the application with the link as its data.
        outside.onClick(activity.list)
        assertEquals("https://shop.example/", shadowOf(app).nextStartedActivity.dataString)

        val attachment = activity.list.findViewHolderForAdapterPosition(1)!!.itemView.find<android.view.ViewGroup>(R.id.threadAttachments).getChildAt(0)
        // Opening the attachment starts ACTION_VIEW on a content URI whose bytes read back as the
        // file's text.
        attachment.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("paid", app.contentResolver.openInputStream(opened.data!!)!!.reader().readText())

        // checkActivities(true) makes an intent no activity can handle fail, so the second click
        // shows the no-app message.
        shadowOf(app).checkActivities(true)
        attachment.performClick()
        val messages = ArrayList<View>()
        waitFor { activity.window.decorView.findViewsWithText(messages, "No app on this device", View.FIND_VIEWS_WITH_TEXT); messages.isNotEmpty() }
    }

    @Test
    fun showsLoadErrorsWithRetry() {
        // Every request fails with 500, so the error view appears while the data view stays shown.
        server.failWith = 500
        val activity = open("c1").get()
        val error = activity.find<View>(R.id.conversationErrorView)
        waitFor { error.visibility == View.VISIBLE }
        assertTrue(activity.find<View>(R.id.conversationDataView).isShown)
        server.failWith = null
        activity.find<Button>(R.id.errorAction).performClick()
        loaded(activity, 2)
        assertEquals(View.GONE, error.visibility)
        // c2 belongs to another email, so opening it ends in the error view.
        assertTrue(open("c2").get().find<View>(R.id.conversationErrorView).let { e -> waitFor { e.visibility == View.VISIBLE }; true })
    }

    @Test
    fun repliesAndKeepsDrafts() {
        val conversation = open("c1").get()
        loaded(conversation, 2)
        conversation.find<Button>(R.id.conversationOpenReplyButton).performClick()
        // The intent sent for result, with request code 99, is reused to build the reply screen,
        // as the system would.
        val request = shadowOf(conversation).nextStartedActivityForResult
        assertEquals(99, request.requestCode)

        val reply = Robolectric.buildActivity(ComposeReplyActivity::class.java, request.intent).setup().get()
        reply.find<Button>(R.id.replySend).performClick()
        reply.find<EditText>(R.id.replyText).setText("Half a thought")
        // Backing out with text gives result 100; passing that back swaps the reply button for the
        // draft reply button.
        reply.onBackPressed()
        assertEquals(100, shadowOf(reply).resultCode)
        shadowOf(conversation).receiveResult(request.intent, 100, null)
        assertEquals(View.VISIBLE, conversation.find<View>(R.id.conversationOpenDraftReplyButton).visibility)
        assertEquals(View.GONE, conversation.find<View>(R.id.conversationOpenReplyButton).visibility)

        // A second reply screen for the same conversation starts with the saved draft text.
        val again = Robolectric.buildActivity(ComposeReplyActivity::class.java, request.intent).setup().get()
        assertEquals("Half a thought", again.find<EditText>(R.id.replyText).text.toString())
        again.find<Button>(R.id.replySend).performClick()
        waitFor { again.isFinishing }
        // Sending posts the draft, which becomes c1's thread 0 on the server, returns 101, and
        // only one POST is made in all.
        assertEquals(101, shadowOf(again).resultCode)
        assertEquals("Half a thought", server.thread("c1", 0).getString("body"))
        assertEquals(1, server.requests.count { it.startsWith("POST") })
    }

    @Test
    fun closesWithOkAndKeepsItemsWhenRecreated() {
        val controller: ActivityController<ConversationActivity> = open("c1")
        loaded(controller.get(), 2)
        // After recreate the two items remain with no second threads request, so the loaded list
        // survives into the new instance.
        controller.recreate()
        assertEquals(2, controller.get().list.adapter!!.itemCount)
        assertEquals(1, server.requests.count { "threads" in it })
        // Close sets RESULT_OK before finishing.
        controller.get().find<Button>(R.id.conversationCloseImage).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertTrue(controller.get().isFinishing)
    }
}
