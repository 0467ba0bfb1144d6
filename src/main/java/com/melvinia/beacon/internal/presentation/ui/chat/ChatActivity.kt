/*
 * Hosts the chat screen and its header. It creates the ChatHeaderView and makes both the back and
 * exit buttons close the screen. On re-creation it restores the header's state and the motion
 * layout's last state id, which onSaveInstanceState saved.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_chat.*

/**
 * The live chat screen, under its header of agents.
 */
class ChatActivity : AppCompatActivity() {
    internal lateinit var header: ChatHeaderView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        header = ChatHeaderView.create(this)
        header.onBackClick = { finish() }
        header.onExitClick = { finish() }
        savedInstanceState?.let {
            header.restoreState(it)
            // MotionLayout saves no state of its own.
            chatMotionLayout.transitionToState(it.getInt(MOTION_STATE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        header.saveState(outState)
        // currentState is the id of the motion scene state the layout rests in, and onCreate
        // passes it back to transitionToState.
        outState.putInt(MOTION_STATE, chatMotionLayout.currentState)
    }
}

private const val MOTION_STATE = "chatHeaderMotion"
