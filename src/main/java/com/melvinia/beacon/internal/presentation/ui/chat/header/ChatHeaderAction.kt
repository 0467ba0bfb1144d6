/*
 * Inputs that the chat header reducer takes: updates to the agent list, agents leaving, an
 * assigned agent, and the chat ending or being left.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AgentInfo

sealed class ChatHeaderAction {
    class UpdateAgents(val agents: List<BeaconAgent>) : ChatHeaderAction()
    class AgentLeft(val agents: List<BeaconAgent>) : ChatHeaderAction()
    class AssignAgent(val agent: AgentInfo) : ChatHeaderAction()
    object EndChat : ChatHeaderAction()
    object ExitChat : ChatHeaderAction()
}
