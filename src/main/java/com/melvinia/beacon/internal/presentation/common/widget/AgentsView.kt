/*
 * Draws one square avatar for each agent of an AgentsState, sized by the mode. setConfig must be
 * called before renderAgents for its mode to apply.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.core.common.agents.model.AgentsState
import com.melvinia.beacon.internal.presentation.extensions.view.dpToPx

/**
 * A row of the agents' avatars, for the chat and contact form headers.
 */
internal class AgentsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var mode = Config.AdaptiveMode.HEADER

    fun setConfig(mode: Config.AdaptiveMode) {
        this.mode = mode
    }

    fun renderAgents(agentsState: AgentsState) {
        // Clearing first makes each call replace the row instead of adding to it.
        removeAllViews()
        // Example: HEADER's 40 dp on a display of density 2.0 gives 80 px for both width and
        // height.
        val size = mode.avatarDp.dpToPx()
        agentsState.agents.forEach {
            addView(AvatarView(context).apply { renderAvatarOrInitials(it.initials, it.avatarUrl) }, size, size)
        }
    }

    object Config {
        enum class AdaptiveMode(val avatarDp: Int) { HEADER(40) }
    }
}
