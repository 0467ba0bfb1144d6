/*
 * One-shot header changes. The hasAgents value in AgentsLeftEvent matches the argument
 * ChatHeaderRenderer.showAgentsLeft uses to choose its state.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

sealed class ChatHeaderEvent {
    object AgentAssignedEvent : ChatHeaderEvent()
    class AgentsLeftEvent(val hasAgents: Boolean) : ChatHeaderEvent()
    object ClearAgentsEvent : ChatHeaderEvent()
    object ShowAgentsEvent : ChatHeaderEvent()
    object EndedEvent : ChatHeaderEvent()
    object ExitEvent : ChatHeaderEvent()
}
