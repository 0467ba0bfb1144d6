package com.melvinia.beacon.internal.core.model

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
        fun fromJson(json: JSONObject) = BeaconConfigApi(
            docsEnabled = json.optBoolean("docsEnabled"),
            messagingEnabled = json.optBoolean("messagingEnabled"),
            chatEnabled = json.optBoolean("chatEnabled"),
            enablePreviousMessages = json.optBoolean("enablePreviousMessages"),
            color = json.optString("color").ifEmpty { null },
            chat = ChatConfigApi(
                emailTranscriptEnabled = json.optJSONObject("chat")?.optBoolean("emailTranscriptEnabled") ?: false
            ),
            contactForm = ContactFormConfigApi(
                allowAttachments = json.optJSONObject("contactForm")?.optBoolean("allowAttachments") ?: false
            )
        )
    }
}

data class ChatConfigApi(val emailTranscriptEnabled: Boolean = false) : Serializable

data class ContactFormConfigApi(val allowAttachments: Boolean = false) : Serializable
