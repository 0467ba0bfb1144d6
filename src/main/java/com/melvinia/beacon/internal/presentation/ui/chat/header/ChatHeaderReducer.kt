/*
 * Turns header actions into a new view state and one-off events. reduce sends each action to a
 * handler that copies the previous state with a new mode, titles or agent data, calls setState,
 * and then usually emits an event the view uses for transitions. Handlers return early when
 * nothing changed, so an equal agent list or the same assigned agent yields no state and no event.
 * Whether an agent is assigned decides how later agent lists and departures are handled.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.core.common.agents.model.AgentsStateFactory
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.mvi.base.BaseCustomViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.chat.model.AgentInfo

class ChatHeaderReducer(
    private val stringResolver: StringResolver
) : BaseCustomViewStateReducer<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>() {

    /**
     * Starts in INVALID mode until an action sets a real mode.
     */
    override fun initialState() = ChatHeaderViewState(mode = ChatHeaderMode.INVALID)

    override fun reduce(
        action: ChatHeaderAction,
        previousState: ChatHeaderViewState
    ) {
        when (action) {
            is ChatHeaderAction.UpdateAgents -> handleAgentsUpdated(
                action.agents,
                previousState
            )
            is ChatHeaderAction.AgentLeft -> handleAgentLeft(action.agents, previousState)
            is ChatHeaderAction.AssignAgent -> handleAgentAssigned(action.agent, previousState)
            // EndChat and ExitChat are matched by equality without `is`, since they are used as
            // single objects.
            ChatHeaderAction.EndChat -> handleEnded(previousState)
            ChatHeaderAction.ExitChat -> handleExit()
        }
    }

    private fun handleEnded(state: ChatHeaderViewState) {
        // Only the mode and title change; agentsState and assignedAgent keep their previous
        // values.
        setState(state.copy(mode = ChatHeaderMode.ENDED, title = stringResolver.getEndedTitle()))
        emitEvent(ChatHeaderEvent.EndedEvent)
    }

    private fun handleAgentAssigned(agent: AgentInfo, state: ChatHeaderViewState) {
        // Assigning an agent equal (==) to the current one is a no-op with no event.
        if (state.assignedAgent == agent) return
        setState(
            state.copy(
                mode = ChatHeaderMode.AGENT_ASSIGNED,
                assignedAgent = agent
            )
        )
        emitEvent(ChatHeaderEvent.AgentAssignedEvent)
    }

    private fun handleAgentLeft(agents: List<BeaconAgent>, state: ChatHeaderViewState) {
        // A departure with no assigned agent is ignored entirely, so no state change and no event.
        if (state.assignedAgent == null) return
        val agentsState = AgentsStateFactory.create(agents)
        // hasAgents is read from the built state rather than the input list.
        val hasAgents = agentsState.agents.isNotEmpty()
        setState(
            state.copy(
                mode = ChatHeaderMode.AGENT_LEFT,
                title = stringResolver.getAgentsTitle(),
                subtitle = stringResolver.getAgentsSubtitle(),
                agentsState = agentsState,
                assignedAgent = null
            )
        )
        emitEvent(ChatHeaderEvent.AgentsLeftEvent(hasAgents))
    }

    private fun handleAgentsUpdated(agents: List<BeaconAgent>, state: ChatHeaderViewState) {
        val agentsState = AgentsStateFactory.create(agents)
        // The built states are compared, so an equal list leaves state and mode untouched and
        // emits nothing.
        if (state.agentsState == agentsState) return
        setState(
            state.copy(
                mode = ChatHeaderMode.AGENTS,
                title = stringResolver.getAgentsTitle(),
                subtitle = stringResolver.getAgentsSubtitle(),
                agentsState = agentsState
            )
        )
        // While an agent is assigned, the agent list does not drive header events
        if (state.assignedAgent != null) return
        // For example, an empty list gives ClearAgentsEvent and a one-agent list gives
        // ShowAgentsEvent.
        val event = if (agentsState.agents.isEmpty()) ChatHeaderEvent.ClearAgentsEvent else
            ChatHeaderEvent.ShowAgentsEvent
        emitEvent(event)
    }

    /**
     * Exit changes no state; it only emits the event.
     */
    private fun handleExit() {
        emitEvent(ChatHeaderEvent.ExitEvent)
    }
}
