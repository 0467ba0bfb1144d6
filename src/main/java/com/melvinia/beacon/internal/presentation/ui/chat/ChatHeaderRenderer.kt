/*
 * Maps header outcomes to motion scene states. Each call starts a transition from wherever the
 * layout currently is to the named state.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.constraintlayout.motion.widget.MotionLayout
import com.melvinia.beacon.ui.R

/**
 * Moves the chat header between the states of its motion scene.
 */
internal class ChatHeaderRenderer(private val motion: MotionLayout) {
    fun showAgents() = motion.transitionToState(R.id.headerAgents)

    fun clearAgents() = motion.transitionToState(R.id.headerNoAgents)

    fun showAgentAssigned() = motion.transitionToState(R.id.headerAssigned)

    /**
     * True moves to the agents state; false moves to the no-agents state.
     */
    fun showAgentsLeft(hasAgents: Boolean) = if (hasAgents) showAgents() else clearAgents()

    fun showEnded() = motion.transitionToState(R.id.headerEnded)

    /** Collapses the header to its toolbar. */
    fun exit() = motion.transitionToState(R.id.headerCollapsed)
}
