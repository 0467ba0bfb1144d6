/*
 * Drives the contact form through a beacon set up with messaging and one required custom field (id
 * 7). The tests cover prefilling, validation, attachments, sending, errors with retry, and drafts.
 * open() returns the controller rather than the activity, so a test can also walk the lifecycle.
 * Most tests call identify first because fill() leaves name and email empty. Many views are
 * reached by child index inside the form, so these tests depend on the form's child order.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.content.FileProvider
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ScreenTest
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SendMessageActivityTest : ScreenTest() {

    @Before
    fun form() = config(attachments = true)

    /**
     * Replacing the config for the same beacon id takes effect for activities opened afterwards,
     * as in the last step of the attachments test.
     */
    private fun config(attachments: Boolean) {
        server.putConfig(BEACON_ID, """{"messagingEnabled":true,"enablePreviousMessages":true,"contactForm":{"allowAttachments":$attachments,
            "customFields":[{"id":7,"label":"Order number","required":true}]}}""")
        server.putAgent("Ann Lee", "AL")
    }

    /**
     * open() waits for the form to become visible, which rules it out for a screen that is showing
     * an error, so showsErrorsWithRetry builds its activity directly.
     */
    private fun open() = Robolectric.buildActivity(SendMessageActivity::class.java).setup().also {
        waitFor { it.get().find<View>(R.id.messageForm).visibility == View.VISIBLE }
    }

    private fun Activity.type(id: Int, text: String) = find<EditText>(id).setText(text)

    /**
     * The custom field is expected at form child 3, wrapped in a group whose first child is the
     * EditText.
     */
    private fun Activity.orderField() = find<ViewGroup>(R.id.messageForm).getChildAt(3).let { (it as ViewGroup).getChildAt(0) as EditText }

    private val Activity.send get() = find<Button>(R.id.messageSend)

    /**
     * fill() sets only the subject, the message and the required order field. A test must set name
     * and email itself or identify the user.
     */
    private fun Activity.fill() {
        type(R.id.messageSubject, "Broken order")
        type(R.id.messageText, "It arrived broken")
        orderField().setText("A-17")
    }

    @Test
    fun opensThePrefilledFormWithAgents() {
        Beacon.addPreFilledForm(PreFilledForm("Bob", "Hello", "Body", mapOf(7 to "A-1"), "bob@example.com"))
        val activity = open().get()
        assertEquals(1, activity.find<ViewGroup>(R.id.agentsHeader).childCount)
        assertEquals("Bob", activity.find<EditText>(R.id.messageName).text.toString())
        // Prefilled custom values are matched to fields by id: 7 maps to the order field.
        assertEquals("A-1", activity.orderField().text.toString())
        Beacon.identify("ann@example.com")
        val identified = open().get()
        // Once the user is identified, the email field is hidden, not just filled in.
        assertEquals(View.GONE, identified.find<View>(R.id.messageEmail).visibility)
    }

    @Test
    fun sendsOnlyAValidFormAndShowsWhatIsMissing() {
        val activity = open().get()
        assertFalse(activity.send.isEnabled)
        activity.type(R.id.messageName, "Bob")
        activity.type(R.id.messageEmail, "bob@")
        activity.fill()
        // Every field except the email is valid here, so the malformed email alone keeps Send
        // disabled.
        assertFalse(activity.send.isEnabled)
        activity.send.performClick()
        // The click marks only the invalid field and leaves valid fields without an error.
        assertEquals("Required", activity.find<EditText>(R.id.messageEmail).error)
        assertEquals(null, activity.find<EditText>(R.id.messageSubject).error)
        activity.type(R.id.messageEmail, "bob@example.com")
        assertTrue(activity.send.isEnabled)
    }

    @Test
    fun addsOpensAndRemovesAttachments() {
        Beacon.identify("ann@example.com")
        val activity = open().get()
        activity.find<Button>(R.id.messageAttach).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The file picker is expected to be started for a result under request code 1009.
        assertEquals(1009, picker.requestCode)
        // The file lives under cache/beacon so that FileProvider can share it under the library's
        // authority.
        val file = File(app.cacheDir, "beacon/receipt.txt").apply { parentFile!!.mkdirs(); writeText("paid") }
        val uri = FileProvider.getUriForFile(app, "com.melvinia.beacon.ui.beacon.files", file)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The attachment list is form child 5. The lambda looks it up again on each call so that
        // it sees the list after updates.
        val row = { activity.find<ViewGroup>(R.id.messageForm).getChildAt(5) as ViewGroup }
        waitFor { row().childCount == 1 }
        ((row().getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        assertEquals(uri, shadowOf(activity).nextStartedActivity.data)

        activity.fill()
        activity.send.performClick()
        waitFor { activity.find<View>(R.id.messageSentView).visibility == View.VISIBLE }
        // Sending uploads the attachment under its file name, so the bytes can be read back by
        // that name.
        assertEquals("paid", String(server.upload("receipt.txt")!!))
        activity.find<Button>(R.id.messageSentClose).performClick()
        assertTrue(activity.isFinishing)

        val other = open().get()
        shadowOf(other).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { (other.find<ViewGroup>(R.id.messageForm).getChildAt(5) as ViewGroup).childCount == 1 }
        (((other.find<ViewGroup>(R.id.messageForm).getChildAt(5) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        assertEquals(0, (other.find<ViewGroup>(R.id.messageForm).getChildAt(5) as ViewGroup).childCount)

        config(attachments = false)
        assertEquals(View.GONE, open().get().find<View>(R.id.messageAttach).visibility)
    }

    @Test
    fun sendsAndOffersPreviousConversations() {
        Beacon.identify("ann@example.com")
        val activity = open().get()
        activity.fill()
        activity.send.performClick()
        waitFor { activity.find<View>(R.id.messageSentView).visibility == View.VISIBLE }
        // The first conversation created is "c1". Index 0 is its newest thread, which is the
        // message just sent.
        assertEquals("It arrived broken", server.thread("c1", 0).getString("body"))
        // Custom field values are sent keyed by the field id as a string.
        assertEquals("A-17", server.thread("c1", 0).getJSONObject("customFields").getString("7"))
        activity.find<Button>(R.id.messageViewConversations).performClick()
        assertEquals(ConversationsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val again = open().get()
        // After a successful send the form opens empty, so no draft outlives it.
        assertTrue(again.find<EditText>(R.id.messageSubject).text.isEmpty())
    }

    @Test
    fun showsErrorsWithRetry() {
        Beacon.identify("ann@example.com")
        server.failWith = 500
        // The config request fails, so the form never shows and the screen offers retry instead.
        val activity = Robolectric.buildActivity(SendMessageActivity::class.java).setup().get()
        val retry = activity.find<Button>(R.id.errorAction)
        waitFor { retry.isShown }
        server.failWith = null
        retry.performClick()
        waitFor { activity.find<View>(R.id.messageForm).visibility == View.VISIBLE }

        activity.fill()
        // This time the send fails with 503. The same retry button resends the filled form rather
        // than reloading the config.
        server.failWith = 503
        activity.send.performClick()
        waitFor { retry.isShown }
        server.failWith = null
        retry.performClick()
        waitFor { activity.find<View>(R.id.messageSentView).visibility == View.VISIBLE }
    }

    @Test
    fun keepsADraftWhenLeft() {
        val controller = open()
        controller.get().fill()
        // Pausing, stopping and destroying without sending should keep the typed fields as a draft
        // for the next open.
        controller.pause().stop().destroy()
        val again = open().get()
        assertEquals("Broken order", again.find<EditText>(R.id.messageSubject).text.toString())
        assertEquals("A-17", again.orderField().text.toString())
        val hint = ArrayList<View>()
        // The draft notice is found by its text anywhere in the window.
        waitFor { again.window.decorView.findViewsWithText(hint, "Your draft is kept", View.FIND_VIEWS_WITH_TEXT); hint.isNotEmpty() }
    }
}
