/*
 * Parses the list of previous conversations: each page's JSON holds page, pages and a
 * conversations array, and each entry becomes a preview with a required id and optional texts.
 */
package com.melvinia.beacon.internal.domain.model

import org.json.JSONObject

/**
 * A conversation as the list of previous conversations shows it.
 */
data class ConversationPreviewApi(val id: String, val subject: String, val preview: String, val updatedAt: String) {
    companion object {
        fun fromJson(json: JSONObject) = ConversationPreviewApi(
            json.getString("id"), json.optString("subject"), json.optString("preview"), json.optString("updatedAt")
        )
    }
}

/**
 * A page (from 1) of the customer's conversations, newest first.
 */
data class ConversationsPageApi(val page: Int, val pages: Int, val conversations: List<ConversationPreviewApi>) {
    companion object {
        /**
         * page, pages and conversations must all be present or JSONException is thrown; an empty
         * conversations array gives an empty list.
         */
        fun fromJson(json: JSONObject) = ConversationsPageApi(
            json.getInt("page"), json.getInt("pages"), json.getJSONArray("conversations").objects().map { ConversationPreviewApi.fromJson(it) }
        )
    }
}
