/*
 * Holds a beacon's config as parsed from the API's JSON. Every field has a default, so a missing
 * key gives a disabled feature or an empty value rather than an error. fromJson reads the
 * top-level flags first, then the nested chat and contactForm objects. All three types are
 * Serializable, so the config can be stored through Java serialization.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.objects
import org.json.JSONObject
import java.io.Serializable

/**
 * The beacon's config as the API returns it.
 */
data class BeaconConfigApi(
    val docsEnabled: Boolean = false,
    val messagingEnabled: Boolean = false,
    val chatEnabled: Boolean = false,
    val enablePreviousMessages: Boolean = false,
    val color: String? = null,
    val chat: ChatConfigApi = ChatConfigApi(),
    val contactForm: ContactFormConfigApi = ContactFormConfigApi()
) : Serializable {
    companion object {
        /**
         * optBoolean gives false for an absent key, and an absent or empty color becomes null,
         * which AvatarColors treats as a reason to use its default colour.
         */
        fun fromJson(json: JSONObject) = BeaconConfigApi(
            docsEnabled = json.optBoolean("docsEnabled"),
            messagingEnabled = json.optBoolean("messagingEnabled"),
            chatEnabled = json.optBoolean("chatEnabled"),
            enablePreviousMessages = json.optBoolean("enablePreviousMessages"),
            color = json.optString("color").ifEmpty { null },
            chat = ChatConfigApi(
                emailTranscriptEnabled = json.optJSONObject("chat")?.optBoolean("emailTranscriptEnabled") ?: false
            ),
            contactForm = json.optJSONObject("contactForm")?.let { form ->
                ContactFormConfigApi(
                    form.optBoolean("allowAttachments"),
                    form.optJSONArray("customFields")?.objects()?.map {
                        // id and label are required, so a custom field lacking either makes getInt
                        // or getString throw JSONException and fails the whole parse; required
                        // defaults to false.
                        CustomField(it.getInt("id"), it.getString("label"), it.optBoolean("required"))
                    }.orEmpty()
                )
            } ?: ContactFormConfigApi()
        )
    }
}

data class ChatConfigApi(val emailTranscriptEnabled: Boolean = false) : Serializable

data class ContactFormConfigApi(
    val allowAttachments: Boolean = false,
    val customFields: List<CustomField> = emptyList()
) : Serializable
