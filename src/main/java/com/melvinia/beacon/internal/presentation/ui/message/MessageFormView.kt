/*
 * Builds the contact form's inputs in code and reports edits through callbacks. The first render
 * writes in the starting values, creates one input per custom field and attaches the change
 * listeners. Later renders only refresh the name and email visibility and the attachment rows, so
 * the user's typing is never overwritten. The form from the last render is kept for checking.
 * formFieldValues reads what is currently typed, areFieldsValid checks it against that form, and
 * renderMissingFields marks the empty required inputs.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.melvinia.beacon.core.data.model.form.MissingFields
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.DraftAttachment
import com.melvinia.beacon.internal.presentation.extensions.ui.setVisible
import com.melvinia.beacon.internal.presentation.extensions.view.addTextWatcher
import com.melvinia.beacon.ui.R

/**
 * The contact form: name and email (for a user not identified), subject, the config's custom
 * fields, message and the attachments.
 */
internal class MessageFormView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Inputs are added in declaration order, which sets the layout: name, email, subject, custom
     * fields, message, attachments.
     */
    private val name = field(R.id.messageName, R.string.hs_beacon_name)
    private val email = field(R.id.messageEmail, R.string.hs_beacon_email)
    private val subject = field(R.id.messageSubject, R.string.hs_beacon_subject)
    private val customFields = LinearLayout(context).apply { orientation = VERTICAL }.also { addView(it) }
    private val message = field(R.id.messageText, R.string.hs_beacon_message)
    private val attachments = LinearLayout(context).apply { orientation = VERTICAL }.also { addView(it) }
    /**
     * Null until the first render; it marks that first render and is the form that areFieldsValid
     * checks against.
     */
    private var form: MessageState.Form? = null

    /**
     * Runs after the property initializers, so all children already exist here.
     */
    init {
        orientation = VERTICAL
        email.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }

    /**
     * Adds the input to this layout as it is created.
     */
    private fun field(id: Int, hint: Int) = EditText(context).apply {
        this.id = id
        setHint(hint)
    }.also { addView(it) }

    /**
     * The values are written on the first render only; later renders keep what the user types.
     */
    fun render(
        content: MessageState.Form,
        onAttachmentClick: (DraftAttachment) -> Unit,
        onAttachmentStateChanged: (DraftAttachment) -> Unit,
        onEmailChanged: () -> Unit,
        onNameChanged: () -> Unit,
        onPhoneChanged: () -> Unit,
        onSubjectChanged: () -> Unit,
        onCustomFieldChanged: (CustomField, CustomFieldValue) -> Unit,
        customFieldValues: Map<Int, CustomFieldValue>
    ) {
        // Visibility follows every render, unlike the values.
        name.setVisible(content.showIdentity)
        email.setVisible(content.showIdentity)
        if (form == null) {
            name.setText(content.values.name)
            email.setText(content.values.email)
            subject.setText(content.values.subject)
            message.setText(content.values.message)
            // Each custom input is tagged with its CustomField, and formFieldValues and
            // renderMissingFields read it back from that tag.
            content.config.customFields.forEach { field ->
                customFields.addView(EditText(context).apply {
                    hint = field.label
                    tag = field
                    // setText comes before the watcher, so the starting value fires no change
                    // callback.
                    setText(customFieldValues[field.id]?.value)
                    addTextWatcher { onCustomFieldChanged(field, CustomFieldValue(field.id, it)) }
                })
            }
            // The watchers come after the setText calls above, so the starting values fire none of
            // them; the callbacks pass no text, and the receiver reads formFieldValues.
            name.addTextWatcher { onNameChanged() }
            email.addTextWatcher { onEmailChanged() }
            subject.addTextWatcher { onSubjectChanged() }
            // The message has no action of its own; it re-validates the form as the subject does.
            message.addTextWatcher { onSubjectChanged() }
        }
        form = content
        // Attachment rows are rebuilt on every render. Each row has a filename button that opens
        // the file and a remove button.
        attachments.removeAllViews()
        content.attachments.forEach { attachment ->
            attachments.addView(LinearLayout(context).apply {
                addView(Button(context).apply {
                    text = attachment.filename
                    setOnClickListener { onAttachmentClick(attachment) }
                })
                addView(Button(context).apply {
                    setText(R.string.hs_beacon_remove)
                    setOnClickListener { onAttachmentStateChanged(attachment) }
                })
            })
        }
    }

    /**
     * Casting every child holds because only EditTexts are added to customFields.
     */
    private fun customFieldViews() = (0 until customFields.childCount).map { customFields.getChildAt(it) as EditText }

    /**
     * Phone is always empty, since the form has no phone input; custom values are keyed by field
     * id.
     */
    fun formFieldValues() = FormFieldValues(
        name.text.toString(), email.text.toString(), "", subject.text.toString(), message.text.toString(),
        customFieldViews().associate { view ->
            (view.tag as CustomField).id.let { it to CustomFieldValue(it, view.text.toString()) }
        }
    )

    /**
     * False before the first render. Otherwise it is true when nothing is missing: with identity
     * hidden, subject "Hi" and an empty message, the message is missing, so it is false.
     */
    fun areFieldsValid() = form?.missingFields(formFieldValues())?.isEmpty() ?: false

    /**
     * A missing field gets the required text as its error; any other field gets null, which clears
     * an earlier error.
     */
    fun renderMissingFields(missingFields: MissingFields) {
        val required = context.getString(R.string.hs_beacon_required)
        name.error = required.takeIf { missingFields.name }
        email.error = required.takeIf { missingFields.email }
        subject.error = required.takeIf { missingFields.subject }
        message.error = required.takeIf { missingFields.message }
        customFieldViews().forEach { it.error = required.takeIf { _ -> (it.tag as CustomField).id in missingFields.customFields } }
    }
}
