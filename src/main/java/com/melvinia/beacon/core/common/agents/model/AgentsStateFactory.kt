/*
 * Turns domain agents into the serializable header state. It keeps each agent's name, initials and
 * photo, in the same order.
 */
package com.melvinia.beacon.core.common.agents.model

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AgentInfo
import java.io.Serializable

/** The agents a header shows. */
data class AgentsState(val agents: List<AgentInfo>) : Serializable

object AgentsStateFactory {
    fun create(agents: List<BeaconAgent>) = AgentsState(agents.map { AgentInfo(it.name, it.initials, it.photo) })
}
