/*
 * Handles the reply screen's actions. Load shows the conversation's saved draft, Send posts the
 * reply on a new thread, and Leave saves the typed text as the draft. Send and Leave end with a
 * FinishReply event whose code tells the caller the outcome. A reply that was sent clears the
 * saved draft, and leaving overwrites it with the current text, even when that text is blank.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import android.app.Activity
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.source.conversation.ReplyRepository
import com.melvinia.beacon.data.local.store.LocalDataSource
import com.melvinia.beacon.internal.presentation.common.ReplyDraftStore
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.concurrent.thread

internal sealed class ReplyAction {
    /**
     * Shows the draft saved for this conversation.
     */
    class Load(val conversationId: String) : ReplyAction()
    class Send(val conversationId: String, val text: String) : ReplyAction()
    class Leave(val conversationId: String, val text: String) : ReplyAction()
}

/**
 * Text to put into the reply box.
 */
internal class ReplyDraft(val text: String) : ViewState()

internal class FinishReply(val resultCode: Int) : ViewEvent()

internal class ComposeReplyReducer(
    private val replyRepository: ReplyRepository,
    private val datastore: BeaconDatastore,
    private val localDataSource: LocalDataSource,
    private val replyDraftStore: ReplyDraftStore
) : BaseBeaconViewStateReducer() {

    /**
     * Load reads the draft on the calling thread; only Send runs in the background.
     */
    override fun dispatch(action: Any) {
        when (action) {
            is ReplyAction.Load -> setViewState(ReplyDraft(localDataSource.replyDraft(action.conversationId)))
            is ReplyAction.Send -> send(action.conversationId, action.text)
            is ReplyAction.Leave -> leave(action.conversationId, action.text)
        }
    }

    /**
     * An empty reply is not sent. A sent reply forgets the draft.
     */
    private fun send(conversationId: String, text: String) {
        // A blank reply returns with no state change and no event.
        if (text.isBlank()) return
        setViewState(ViewState.Loading)
        thread {
            try {
                // A missing email is sent as an empty string.
                replyRepository.reply(datastore.email.orEmpty(), conversationId, text)
                // Clears the draft by saving an empty text for this conversation.
                localDataSource.saveReplyDraft(conversationId, "")
                sendViewEvent(FinishReply(ComposeReplyActivity.RESULT_REPLY_SENT))
            } catch (e: Exception) {
                // The typed text stays in the box, so the user can send again.
                postViewState(ViewState.Error(e))
            }
        }
    }

    /**
     * Text left behind is kept as the conversation's draft.
     */
    private fun leave(conversationId: String, text: String) {
        // Saved even when blank, which overwrites an earlier draft with blank text.
        localDataSource.saveReplyDraft(conversationId, text)
        // Blank text finishes as cancelled; any other text reports a kept draft.
        emitViewEvent(FinishReply(if (text.isBlank()) Activity.RESULT_CANCELED else ComposeReplyActivity.RESULT_REPLY_DRAFT))
    }
}
