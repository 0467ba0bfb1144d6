/*
 * Lets the user write a reply to one conversation, with the conversation id taken from the start
 * intent. Sending and leaving both go through the "reply" presenter. Back and close save the text
 * instead of finishing directly. The screen closes only when the presenter emits FinishReply, and
 * its result code tells the caller whether the reply was sent, kept as a draft or dropped.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.extensions.ui.applyColors
import com.melvinia.beacon.internal.presentation.extensions.ui.finishWith
import com.melvinia.beacon.internal.presentation.extensions.ui.getStringExtra
import com.melvinia.beacon.internal.presentation.extensions.ui.showMessage
import com.melvinia.beacon.internal.presentation.mvi.legacy.Presenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_compose_reply.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * Writes a reply to a conversation. Answers RESULT_REPLY_SENT once sent, RESULT_REPLY_DRAFT when
 * the text is kept as a draft.
 */
internal class ComposeReplyActivity : BeaconBaseActivity() {
    override val presenter: Presenter by viewModel(named("reply"))
    /**
     * Read from the intent on every access.
     */
    private val conversationId get() = getStringExtra(EXTRA_CONVERSATION_ID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)
        replySend.applyColors(colorPalette)
        // Sends whatever text is in the box at tap time.
        replySend.setOnClickListener { presenter.dispatch(ReplyAction.Send(conversationId, replyText.text.toString())) }
        // Close goes through the same path as back, so the text is saved as a draft.
        replyClose.setOnClickListener { onBackPressed() }
        bindPresenter()
        // Loading the saved draft only on a fresh start keeps text typed before recreation.
        if (savedInstanceState == null) presenter.dispatch(ReplyAction.Load(conversationId))
    }

    /**
     * super is not called, so back alone doesn't finish; the activity waits for FinishReply.
     */
    override fun onBackPressed() = presenter.dispatch(ReplyAction.Leave(conversationId, replyText.text.toString()))

    override fun onState(state: ViewState) {
        // Send is disabled only while a reply is being sent.
        replySend.isEnabled = state != ViewState.Loading
        when (state) {
            is ReplyDraft -> replyText.setText(state.text)
            is ViewState.Error -> replyText.showMessage(state.error.message ?: stringResolver.errorMessage())
        }
    }

    override fun onEvent(event: ViewEvent) {
        // Ends the activity with the result code chosen by the presenter.
        if (event is FinishReply) finishWith(event.resultCode)
    }

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"
        /**
         * The request code used by start.
         */
        private const val REQUEST_CODE_COMPOSE_MESSAGE = 99
        const val RESULT_REPLY_DRAFT = 100
        const val RESULT_REPLY_SENT = 101

        /**
         * Started for a result, so the caller gets one of the result codes above.
         */
        fun start(activity: Activity, conversationId: String) = activity.startActivityForResult(
            Intent(activity, ComposeReplyActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, conversationId),
            REQUEST_CODE_COMPOSE_MESSAGE
        )
    }
}
