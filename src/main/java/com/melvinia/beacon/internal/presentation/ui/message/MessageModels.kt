/*
 * Defines the contact form's data: the typed values, the rule for which required fields are
 * missing, and the actions, states and events passed between the form screen and
 * SendMessageReducer. missingFields checks a Form's settings against a set of values. Name and
 * email count only when the form asks for identity. Subject and message are always required.
 * Custom fields count only when marked required.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import com.melvinia.beacon.core.common.agents.model.AgentsState
import com.melvinia.beacon.core.data.model.form.MissingFields
import com.melvinia.beacon.core.data.model.form.isValidEmail
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.DraftAttachment
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

/**
 * Every field defaults to empty, so an unfilled form has all-blank values.
 */
internal data class FormFieldValues(
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val subject: String = "",
    val message: String = "",
    val customFieldValues: Map<Int, CustomFieldValue> = emptyMap()
)

/** The form's required fields that these values leave empty or invalid. */
internal fun MessageState.Form.missingFields(values: FormFieldValues) = MissingFields(
    name = showIdentity && values.name.isBlank(),
    email = showIdentity && !isValidEmail(values.email),
    subject = values.subject.isBlank(),
    message = values.message.isBlank(),
    customFields = config.customFields
        .filter { it.required && values.customFieldValues[it.id]?.value.isNullOrBlank() }.map { it.id }.toSet()
)

/**
 * Actions sent to SendMessageReducer; Initialize and Retry both reload the form from scratch.
 */
internal sealed class MessageAction {
    object Initialize : MessageAction()
    object Retry : MessageAction()
    object AddAttachment : MessageAction()
    object CloseSentView : MessageAction()
    object ActivityResultReceived : MessageAction()
    // The change actions each carry one new value, which replaces that field in the current form.
    class EmailChanged(val email: String) : MessageAction()
    class NameChanged(val name: String) : MessageAction()
    class PhoneChanged(val phone: String) : MessageAction()
    class SubjectChanged(val subject: String) : MessageAction()
    class CustomFieldChanged(val field: CustomField, val value: CustomFieldValue) : MessageAction()
    // A file picked by the user, to be prepared and added to the form.
    class AttachmentSelected(val uri: Uri) : MessageAction()
    /** The form's attachment was removed. */
    class AttachmentStateChanged(val attachment: DraftAttachment) : MessageAction()
    // Stores these values as the draft without validating them.
    class SaveForm(val values: FormFieldValues) : MessageAction()
    // The values are checked with missingFields first, and sent only when nothing is missing.
    class SendMessage(val values: FormFieldValues) : MessageAction()
}

/**
 * Its members extend ViewState rather than MessageState, so a when over ViewState matches each of
 * them directly.
 */
internal sealed class MessageState {
    /** showIdentity: the form asks for name and email, as the user is not identified. */
    data class Form(
        val config: ContactFormConfigApi,
        val agents: AgentsState,
        val showIdentity: Boolean,
        val values: FormFieldValues,
        val attachments: List<DraftAttachment> = emptyList(),
        val missingFields: MissingFields = MissingFields()
    ) : ViewState() {
        /**
         * Shortcut to the custom values inside values.
         */
        val customFieldValues get() = values.customFieldValues
    }

    /**
     * conversationsEnabled decides whether the sent screen offers the earlier conversations.
     */
    class MessageSent(val conversationsEnabled: Boolean) : ViewState()
    class SendError(error: Throwable) : ViewState.Error(error)
    class LoadError(error: Throwable) : ViewState.Error(error)
    /**
     * A message to show while the form stays as it is.
     */
    class Notice(val text: String) : ViewState()
}

/**
 * One-off signals such as warnings, navigation and opening the picker or a file.
 */
internal sealed class MessageEvent : ViewEvent() {
    object FormWarning : MessageEvent()
    object FormHint : MessageEvent()
    object ReturnToHome : MessageEvent()
    object Close : MessageEvent()
    object OpenAttachmentPicker : MessageEvent()
    class OpenAttachment(val uri: Uri) : MessageEvent()
}
