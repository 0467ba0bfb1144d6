package com.melvinia.beacon.internal.presentation.ui.chat.model

import java.io.Serializable

/** An agent as the chat shows it: a null avatarUrl shows the initials. */
data class AgentInfo(val name: String, val initials: String, val avatarUrl: String?) : Serializable
