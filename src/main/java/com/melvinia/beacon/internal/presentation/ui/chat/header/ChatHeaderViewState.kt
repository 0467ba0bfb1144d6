/*
 * Serializable so it can be the state an MviPresenter saves to a Bundle. isInvalid reports the
 * INVALID mode.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.core.common.agents.model.AgentsState
import com.melvinia.beacon.internal.presentation.ui.chat.model.AgentInfo
import java.io.Serializable

enum class ChatHeaderMode { INVALID, AGENTS, AGENT_ASSIGNED, AGENT_LEFT, ENDED }

data class ChatHeaderViewState(
    val mode: ChatHeaderMode,
    val title: String = "",
    val subtitle: String = "",
    val agentsState: AgentsState? = null,
    val assignedAgent: AgentInfo? = null
) : Serializable {
    /**
     * Null while no agent is assigned.
     */
    val assignedAgentName get() = assignedAgent?.name
    val isInvalid get() = mode == ChatHeaderMode.INVALID
}
