/*
 * Tests ConversationsActivity, the list of an identified user's conversations: order and opening
 * one, paging, the empty state, and errors with retry. @Before stores three conversations for one
 * email, each keyed by its subject with one thread. It also stores one for another email, which
 * must never be listed. Each test waits on the list adapter's count because conversations arrive
 * from background work.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ScreenTest
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationsActivityTest : ScreenTest() {

    @Before
    fun conversations() {
        Beacon.identify("ann@example.com")
        // Added oldest first, so the list is expected to show them in reverse order.
        listOf("Refund" to "Where is my refund?", "Login" to "I can't log in", "Invoice" to "Please send it again").forEach { (subject, body) ->
            server.putConversation(subject, "ann@example.com", subject)
            server.putThread(subject, "Ann", body)
        }
        server.putConversation("Bob's", "bob@example.com", "Bob's")
        server.putThread("Bob's", "Bob", "Hi")
    }

    private fun open() = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()

    private val Activity.list get() = find<RecyclerView>(R.id.conversationsList)

    private fun Activity.row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Reads each row's header text, which shows the conversation's subject.
     */
    private fun Activity.subjects() = (0 until list.adapter!!.itemCount).map { row(it).find<TextView>(R.id.threadHeader).text.toString() }

    @Test
    fun listsTheUsersConversationsNewestFirstAndOpensOne() {
        val activity = open()
        waitFor { activity.list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Invoice", "Login", "Refund"), activity.subjects())
        assertEquals("Please send it again", activity.row(0).find<TextView>(R.id.threadBody).text.lines()[0])

        // Clicking the second row opens ConversationActivity for result with request code 100; the
        // extra carries Login, which here is both the id and the subject.
        activity.row(1).performClick()
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ConversationActivity::class.java.name, opened.intent.component!!.className)
        assertEquals(100, opened.requestCode)
        assertEquals("Login", opened.intent.extras!!.getString("com.melvinia.beacon.ui.EXTRA_MESSAGE"))
    }

    @Test
    fun loadsTheNextPageUntilTheLast() {
        // Pages of two: the first page holds two conversations, a scroll down loads the third, and
        // a further scroll makes no more list requests.
        server.pageSize = 2
        listOf("Refund", "Login", "Invoice").forEach { server.putThread(it, "Ann", (1..12).joinToString("\n") { n -> "line $n" }) }
        val activity = open()
        waitFor { activity.list.adapter!!.itemCount == 2 }
        activity.list.scrollBy(0, 1000)
        waitFor { activity.list.adapter!!.itemCount == 3 }
        activity.list.scrollBy(0, 1000)
        waitFor { true }
        assertEquals(2, server.requests.count { it.startsWith("GET /conversations?") })
    }

    @Test
    fun showsNoConversationsAndErrorsWithRetry() {
        // A user with no conversations gets the empty message.
        Beacon.identify("carol@example.com")
        val empty = open()
        val message = empty.find<View>(R.id.conversationsMessage)
        waitFor { message.visibility == View.VISIBLE }
        assertEquals("No previous conversations", empty.find<TextView>(R.id.errorTitle).text)

        Beacon.identify("ann@example.com")
        // Back to the first user with the server failing, so the error action shows; retry after
        // clearing the failure lists all three and hides the message.
        server.failWith = 500
        val failed = open()
        waitFor { failed.find<View>(R.id.errorAction).visibility == View.VISIBLE }
        server.failWith = null
        failed.find<Button>(R.id.errorAction).performClick()
        waitFor { failed.list.adapter!!.itemCount == 3 }
        assertEquals(View.GONE, failed.find<View>(R.id.conversationsMessage).visibility)
    }
}
