/*
 * Keeps the contact form's state and carries out its actions. Loading builds a Form from the
 * fetched config, the agents and the saved draft or the host's prefill. Every later edit copies
 * the current Form and shows it again. Network and file work runs on new threads, and their states
 * go out with postViewState, while work done on the dispatching thread uses setViewState. Sending
 * validates the submitted values first. A successful send clears both the draft and the kept form.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.common.agents.model.AgentsStateFactory
import com.melvinia.beacon.core.domain.source.message.MessageRepository
import com.melvinia.beacon.core.domain.source.message.MessageSender
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.common.ReplyDraftStore
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.PreFilledForm
import kotlin.concurrent.thread

internal class SendMessageReducer(
    private val datastore: BeaconDatastore,
    private val messageSender: MessageSender,
    private val messageRepository: MessageRepository,
    private val replyDraftStore: ReplyDraftStore
) : BaseBeaconViewStateReducer() {

    /**
     * The last Form shown; null before loading finishes and after a successful send, and while
     * null every edit is dropped.
     */
    private var form: MessageState.Form? = null

    /**
     * Each field change copies the form with just that value replaced; removing an attachment
     * drops the first equal entry from the list.
     */
    override fun dispatch(action: Any) {
        when (action) {
            MessageAction.Initialize, MessageAction.Retry -> load()
            // Picker and close requests are passed straight on as events without touching the
            // state.
            MessageAction.AddAttachment -> emitViewEvent(MessageEvent.OpenAttachmentPicker)
            MessageAction.CloseSentView -> emitViewEvent(MessageEvent.Close)
            is MessageAction.EmailChanged -> update { copy(values = values.copy(email = action.email)) }
            is MessageAction.NameChanged -> update { copy(values = values.copy(name = action.name)) }
            is MessageAction.PhoneChanged -> update { copy(values = values.copy(phone = action.phone)) }
            is MessageAction.SubjectChanged -> update { copy(values = values.copy(subject = action.subject)) }
            is MessageAction.CustomFieldChanged ->
                update { copy(values = values.copy(customFieldValues = values.customFieldValues + (action.field.id to action.value))) }
            is MessageAction.AttachmentStateChanged -> update { copy(attachments = attachments - action.attachment) }
            is MessageAction.AttachmentSelected -> attach(action)
            is MessageAction.SaveForm -> saveDraft(action.values)
            is MessageAction.SendMessage -> send(action.values)
        }
    }

    /**
     * The form starts from the draft kept on leaving (with a hint that it was kept), else from the
     * host's prefilled form.
     */
    private fun load() {
        // The loading state is set on the calling thread before the work starts.
        setViewState(ViewState.Loading)
        thread {
            try {
                // Falls back to the stored contact form options when the fetched config or its
                // contactForm is null.
                val config = messageRepository.loadConfig()?.contactForm ?: datastore.contactFormOptions
                val agents = AgentsStateFactory.create(messageRepository.agents())
                // A kept draft takes priority over the host's prefill, and an empty form is used
                // when there is neither.
                val prefill = datastore.contactFormDraft ?: datastore.preFilledForm ?: PreFilledForm()
                // Phone starts empty; custom values are wrapped with their field ids.
                val values = FormFieldValues(
                    prefill.name, prefill.email, "", prefill.subject, prefill.message,
                    prefill.customFieldValues.mapValues { (id, value) -> CustomFieldValue(id, value) }
                )
                // Identity is asked for only when the user has no email stored; post is true
                // because this runs on the worker thread.
                show(MessageState.Form(config, agents, !datastore.userHasEmail(), values), post = true)
                // The hint follows the form, so it is only sent once the draft's values are shown.
                if (datastore.contactFormDraft != null) sendViewEvent(MessageEvent.FormHint)
            } catch (e: Exception) {
                // Any failure in the config, agents or datastore reads ends as the load error
                // state.
                postViewState(MessageState.LoadError(e))
            }
        }
    }

    /**
     * Does nothing when there is no form yet, or none after a send.
     */
    private fun update(change: MessageState.Form.() -> MessageState.Form) {
        form?.let { show(it.change()) }
    }

    /**
     * Records the form first, so the next update builds on this one.
     */
    private fun show(form: MessageState.Form, post: Boolean = false) {
        this.form = form
        if (post) postViewState(form) else setViewState(form)
    }

    /**
     * Prepares the picked file on a new thread; a preparation failure shows its message, or an
     * empty text when there is none, as a notice.
     */
    private fun attach(action: MessageAction.AttachmentSelected) = thread {
        try {
            val attachment = replyDraftStore.prepare(action.uri)
            // Reads the form after preparing, so edits made meanwhile are kept, and nothing is
            // added if the form is gone.
            form?.let { show(it.copy(attachments = it.attachments + attachment), post = true) }
        } catch (e: AttachmentUploadException) {
            postViewState(MessageState.Notice(e.message.orEmpty()))
        }
    }

    /**
     * Skipped before the form has loaded.
     */
    private fun saveDraft(values: FormFieldValues) {
        if (form == null) return
        // Arguments are positional: name, subject, message, custom values as plain strings, then
        // email; the phone is not stored.
        datastore.contactFormDraft = PreFilledForm(
            values.name, values.subject, values.message, values.customFieldValues.mapValues { it.value.value }, values.email
        )
    }

    /**
     * A form with a required field missing is shown again with those fields; a sent message
     * forgets the draft.
     */
    private fun send(values: FormFieldValues) {
        val form = form ?: return
        // Checked against the submitted values, not the kept form's values.
        val missing = form.missingFields(values)
        if (!missing.isEmpty()) {
            // The submitted values and missing fields are shown together with the warning, and
            // nothing is sent.
            show(form.copy(values = values, missingFields = missing))
            return emitViewEvent(MessageEvent.FormWarning)
        }
        setViewState(ViewState.Loading)
        thread {
            try {
                // Attachments come from the form captured at the start of the send.
                messageSender.send(values, form.attachments)
                datastore.clearContactFormDraft()
                // Clearing the form makes later edits no-ops until the next load.
                this.form = null
                // The sent state carries whether previous messages are enabled.
                postViewState(MessageState.MessageSent(datastore.enablePreviousMessages))
            } catch (e: Exception) {
                // The kept form stays as it is, so the values are not lost.
                postViewState(MessageState.SendError(e))
            }
        }
    }
}
