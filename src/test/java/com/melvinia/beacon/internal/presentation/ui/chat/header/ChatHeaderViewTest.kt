/*
 * Tests the chat header inside a running ChatActivity: the agents row, the assigned agent and
 * avatar, an agent leaving, the ended state, keyboard collapse, the exit and back icons,
 * recreation, and avatar XML attributes. The activity is built on first use, and its controller is
 * kept so survivesRecreation can recreate it. Images come from StubBeaconServer as a 2-by-2 PNG,
 * so a loaded drawable is recognised by its width of 2. Views that animate are checked through
 * shown, which drives the MotionLayout by hand.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.google.android.material.imageview.ShapeableImageView
import com.melvinia.beacon.ScreenTest
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.model.AgentInfo
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ChatHeaderViewTest : ScreenTest() {
    private val ann = BeaconAgent("Ann Lee", "AL")
    /**
     * Built on first use, after ScreenTest's setup has started Beacon.
     */
    private val controller by lazy { Robolectric.buildActivity(ChatActivity::class.java).setup() }
    private val chat get() = controller.get()
    /**
     * A 2-by-2 PNG encoded by ImageIO; type 1 is BufferedImage.TYPE_INT_RGB.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, 1), "png", it) }.toByteArray()

    private fun text(id: Int) = chat.find<TextView>(id).text.toString()

    /** Draws until the header's motion ends: Robolectric draws no frames. */
    private fun shown(id: Int): Boolean {
        val motion = chat.find<MotionLayout>(R.id.chatMotionLayout)
        // progress % 1 equals 0 only at progress 0 or 1, that is, once the transition has come to
        // rest.
        waitFor { motion.draw(Canvas()); motion.progress % 1 == 0f }
        return chat.find<View>(id).visibility == View.VISIBLE
    }

    @Test
    fun agents() {
        val row = chat.find<ViewGroup>(R.id.headerAvatars)
        val agents = listOf(ann, BeaconAgent("Bo", "BO"))
        // With agents listed, the title and first subtitle switch to the talk-to-us text.
        chat.header.updateAgents(agents)
        assertEquals("Talk to us/We answer in minutes", text(R.id.title) + "/" + text(R.id.subtitle1))
        val first = row.getChildAt(0)
        assertEquals("AL", chat.find<TextView>(R.id.avatarInitials).text)
        // Updating with the same agents reuses the child views: the first child is the same object
        // and the count stays two.
        chat.header.updateAgents(agents)
        assertTrue(first === row.getChildAt(0) && row.childCount == 2 && shown(R.id.headerAvatars))
        // An empty list hides the avatars row.
        chat.header.updateAgents(emptyList())
        assertTrue(!shown(R.id.headerAvatars))
    }

    @Test
    fun assignedAgent() {
        val initials = chat.find<TextView>(R.id.avatarInitials)
        // putImage returns the URL the PNG is served at; once it loads, the image shows, the
        // initials hide and the avatars row gives way to the assigned agent.
        chat.header.assignAgent(AgentInfo("Ann Lee", "AL", server.putImage("ann", png)))
        waitFor { chat.find<ShapeableImageView>(R.id.avatarImage).drawable.intrinsicWidth == 2 }
        assertEquals("Ann Lee", text(R.id.assignedAgentName))
        assertTrue(shown(R.id.assignedAgent) && !shown(R.id.headerAvatars) && initials.visibility == View.GONE)
        // A URL with no image behind it falls back to the initials.
        chat.header.assignAgent(AgentInfo("Bo", "BO", server.url + "images/none"))
        waitFor { initials.visibility == View.VISIBLE && initials.text == "BO" }
        // A null avatar sets the initials with no wait.
        chat.header.assignAgent(AgentInfo("Cy", "CY", null))
        assertEquals("CY", initials.text)
    }

    @Test
    fun agentLeft() {
        chat.header.updateAgents(listOf(ann))
        chat.header.assignAgent(AgentInfo("Ann", "AN", null))
        assertTrue(shown(R.id.assignedAgentName))
        // When the assigned agent leaves, the header goes back to the agents row.
        chat.header.onAgentsLeft(listOf(ann))
        assertTrue(shown(R.id.headerAvatars) && !shown(R.id.assignedAgentName))
        // The reducer is run on its own, outside the view, starting from its initial state.
        val reducer = ChatHeaderReducer(StringResolver(app))
        reducer.reduce(ChatHeaderAction.AgentLeft(listOf(ann)), reducer.state)
        assertTrue(reducer.state.isInvalid) // no agent assigned
    }

    @Test
    fun ended() {
        chat.header.endChat()
        // Ending sets the title and hides the first subtitle.
        assertTrue(text(R.id.title) == "Chat ended" && !shown(R.id.subtitle1))
    }

    @Test
    fun keyboardCollapsesAndIconsClick() {
        val decor = chat.window.decorView
        // Triples the decor height and fires a global layout pass; the header is expected to hide
        // its collapsible section on that change.
        decor.layout(0, 0, decor.width, decor.height * 3)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(!shown(R.id.headerCollapsibleSection))
        var exited = false
        // Exit runs the onExitClick callback, while back finishes the activity.
        chat.header.onExitClick = { exited = true }
        chat.find<View>(R.id.btnExit).performClick()
        chat.find<View>(R.id.btnBack).performClick()
        assertTrue(exited && chat.isFinishing)
    }

    @Test
    fun survivesRecreation() {
        chat.header.assignAgent(AgentInfo("Ann", "AN", null))
        // After recreate, controller.get() is the new activity, so the assigned agent must have
        // been carried over into it.
        controller.recreate()
        assertTrue(text(R.id.assignedAgentName) == "Ann" && shown(R.id.assignedAgentName))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun avatarFromXml() {
        val image = chat.find<ShapeableImageView>(R.id.avatarImage)
        assertEquals(listOf(4f, 32f), listOf(image.strokeWidth, chat.find<TextView>(R.id.avatarInitials).textSize))
        assertEquals(0xFF1F6FB5.toInt(), image.strokeColor!!.defaultColor)
        chat.header.updateAgents(listOf(ann))
        val avatar = chat.find<ViewGroup>(R.id.headerAvatars).getChildAt(0) as AvatarView
        // A null avatar URL hides the whole AvatarView; a served image shows it again once loaded.
        avatar.renderAvatarOrHide(null)
        assertEquals(View.GONE, avatar.visibility)
        avatar.renderAvatarOrHide(server.putImage("a", png))
        waitFor { avatar.find<ShapeableImageView>(R.id.avatarImage).drawable.intrinsicWidth == 2 }
        assertEquals(View.VISIBLE, avatar.visibility)
    }
}
