/*
 * Binds the chat header inside the activity's MotionLayout to an MVI presenter. Public methods
 * turn chat changes into header actions for the presenter, render writes texts and avatars for the
 * current mode, and handleEvent passes one-off events to ChatHeaderRenderer for transitions. The
 * presenter, colors and strings come from Koin. Construction wires the back and exit buttons to
 * settable callbacks, applies theme colors, and collapses the header when the soft keyboard is or
 * becomes visible. Factory.create builds the view and binds it to the activity's lifecycle.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleObserver
import com.melvinia.beacon.internal.core.di.BeaconKoinComponent
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.ui.applyColors
import com.melvinia.beacon.internal.presentation.extensions.view.isKeyboardVisible
import com.melvinia.beacon.internal.presentation.extensions.view.setTintedIcon
import com.melvinia.beacon.internal.presentation.mvi.base.MviPresenter
import com.melvinia.beacon.internal.presentation.mvi.base.MviView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatHeaderRenderer
import com.melvinia.beacon.internal.presentation.ui.chat.model.AgentInfo
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.core.inject
import org.koin.core.qualifier.named
import timber.log.Timber

class ChatHeaderView private constructor(override val containerView: MotionLayout) :
    MviView<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>,
    LayoutContainer,
    BeaconKoinComponent,
    LifecycleObserver {

    /**
     * The presenter is resolved under this name, so its Koin binding must be registered with the
     * same qualifier.
     */
    private val qualifier = named("CV_CHAT_HEADER")
    /**
     * Koin's inject is lazy, so the presenter is resolved on first access.
     */
    override val presenter: MviPresenter<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent> by inject(qualifier = qualifier)
    private val colors: AvatarColors by inject()
    private val strings: StringResolver by inject()
    private val context = containerView.context
    /**
     * The renderer works on the same MotionLayout and handles event-driven transitions, while
     * render sets content.
     */
    private val renderer = ChatHeaderRenderer(containerView)
    /**
     * Created by createPresenter only on the first saveState or restoreState call.
     */
    private val store by lazy { createPresenter() }
    /**
     * The click listeners read these properties at click time, so callbacks can be set after
     * construction; while null, clicks do nothing.
     */
    var onBackClick: ((View) -> Unit)? = null
    var onExitClick: ((View) -> Unit)? = null

    init {
        containerView.findViewById<ImageView>(R.id.btnBack).apply {
            contentDescription = strings.closeDescription
            setOnClickListener { onBackClick?.invoke(it) }
        }
        containerView.findViewById<ImageView>(R.id.btnExit).apply {
            contentDescription = strings.closeDescription
            setOnClickListener { onExitClick?.invoke(it) }
        }

        // Puts the avatars widget in header mode before any agents are rendered.
        containerView.findViewById<AgentsView>(R.id.headerAvatars).setConfig(AgentsView.Config.AdaptiveMode.HEADER)
        applyStyles()
        registerKeyboardListener()
        // Covers a keyboard that is already open when the header is created, alongside the
        // listener registered above.
        collapseIfKeyboardVisible()
    }

    private fun applyStyles() {
        containerView.findViewById<TextView>(R.id.title).applyColors(colors)
        containerView.findViewById<TextView>(R.id.subtitle1).applyColors(colors)
        containerView.findViewById<TextView>(R.id.assignedAgentName).applyColors(colors)

        containerView.findViewById<ImageView>(R.id.toolbarHeader).setBackgroundColor(colors.primary)
        containerView.findViewById<View>(R.id.headerCollapsibleSection).setBackgroundColor(colors.primary)
        // Tints the section's background drawable, not an image, so it matches the primary-colored
        // sections.
        containerView.findViewById<ImageView>(R.id.headerCurvedSection).apply {
            DrawableCompat.setTint(
                background,
                colors.primary
            )
        }

        containerView.findViewById<ImageView>(R.id.btnBack).setTintedIcon(R.drawable.hs_beacon_ic_back, colors.iconColor)
        containerView.findViewById<ImageView>(R.id.btnExit).setTintedIcon(R.drawable.hs_beacon_ic_exit, colors.iconColor)
    }

    /**
     * Both state methods delegate to the lazily created store.
     */
    fun restoreState(bundle: Bundle) {
        store.restoreState(bundle)
    }

    fun saveState(bundle: Bundle) {
        store.saveState(bundle)
    }

    override fun render(state: ChatHeaderViewState) {
        // Invalid states are skipped, so the views keep whatever they last showed.
        if (state.isInvalid) {
            Timber.d("ChatHeaderViewState ignored as it was invalid")
            return
        }
        // Only the fields for the current mode are written; the fields of other modes keep their
        // earlier values.
        when (state.mode) {
            ChatHeaderMode.AGENT_ASSIGNED -> {
                containerView.findViewById<TextView>(R.id.assignedAgentName).text = state.assignedAgentName
                // The avatar is drawn from the agent's initials and avatar URL, and only when an
                // agent is set.
                state.assignedAgent?.let {
                    containerView.findViewById<AvatarView>(R.id.assignedAgent).renderAvatarOrInitials(
                        it.initials,
                        it.avatarUrl
                    )
                }
            }
            // Both modes fill the same title, subtitle and avatar views.
            ChatHeaderMode.AGENTS,
            ChatHeaderMode.AGENT_LEFT -> {
                containerView.findViewById<TextView>(R.id.title).text = state.title
                containerView.findViewById<TextView>(R.id.subtitle1).text = state.subtitle
                state.agentsState?.let { containerView.findViewById<AgentsView>(R.id.headerAvatars).renderAgents(it) }
            }
            // Only the title is updated; the subtitle and avatars keep their previous content.
            ChatHeaderMode.ENDED -> {
                containerView.findViewById<TextView>(R.id.title).text = state.title
            }
            else -> {
            }
        }
    }

    /**
     * Each event maps to one renderer call; AgentsLeftEvent passes hasAgents through.
     */
    override fun handleEvent(event: ChatHeaderEvent) {
        when (event) {
            is ChatHeaderEvent.AgentAssignedEvent -> renderer.showAgentAssigned()
            is ChatHeaderEvent.AgentsLeftEvent -> {
                renderer.showAgentsLeft(event.hasAgents)
            }
            is ChatHeaderEvent.ClearAgentsEvent -> renderer.clearAgents()
            is ChatHeaderEvent.ShowAgentsEvent -> renderer.showAgents()
            is ChatHeaderEvent.EndedEvent -> renderer.showEnded()
            is ChatHeaderEvent.ExitEvent -> renderer.exit()
        }
    }

    // region Public methods
    fun onAgentsLeft(agents: List<BeaconAgent>) = presenter.dispatch(ChatHeaderAction.AgentLeft(agents))

    /**
     * These methods only dispatch; the reducer decides whether anything changes, so sending the
     * same agent list twice yields nothing the second time.
     */
    fun updateAgents(agents: List<BeaconAgent>) = presenter.dispatch(ChatHeaderAction.UpdateAgents(agents))

    fun assignAgent(agent: AgentInfo) = presenter.dispatch(ChatHeaderAction.AssignAgent(agent))

    fun endChat() = presenter.dispatch(ChatHeaderAction.EndChat)

    // endregion

    //region Keyboard handling
    private fun collapseIfKeyboardVisible() {
        // Runs only when the context is an Activity; otherwise nothing happens.
        if ((context as? Activity)?.isKeyboardVisible() == true) requestCollapse()
    }

    // Collapses the header whenever the soft keyboard opens
    private fun registerKeyboardListener() {
        (context as? Activity)?.let {
            // A closing keyboard (isOpen false) is ignored, so the header is not expanded again
            // here.
            KeyboardVisibilityEvent.setEventListener(it, object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    if (isOpen) requestCollapse()
                }
            })
        }
    }

    /**
     * Collapse goes through the ExitChat action, which the reducer turns into ExitEvent and then
     * renderer.exit().
     */
    private fun requestCollapse() = presenter.dispatch(ChatHeaderAction.ExitChat)

    //endregion

    companion object Factory {
        // The activity's layout must already contain chatMotionLayout; a null lookup fails when it
        // is assigned to the non-null MotionLayout.
        fun create(chatActivity: ChatActivity): ChatHeaderView {
            val motionLayout: MotionLayout = chatActivity.findViewById(R.id.chatMotionLayout)
            val view = ChatHeaderView(motionLayout)
            // Binding happens before returning, so callers always receive a view tied to the
            // activity's lifecycle.
            view.bindLifecycle(chatActivity)
            return view
        }
    }
}
