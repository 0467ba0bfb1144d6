/*
 * Parses one page of a conversation into ConversationItem rows. It also supplies objects(), which
 * the other parsers use to turn a JSONArray into a list of its JSONObjects.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * One page of a conversation's threads, newest first. linkedArticleIds maps a link in the body to
 * the docs article it names.
 */
internal data class ConversationThreadsApi(val subject: String, val page: Int, val pages: Int, val threads: List<ConversationItem>) {
    companion object {
        fun fromJson(json: JSONObject) = ConversationThreadsApi(
            json.optString("subject"), json.getInt("page"), json.getInt("pages"),
            json.getJSONArray("threads").objects().map { thread ->
                val links = thread.optJSONObject("linkedArticleIds") ?: JSONObject()
                // A thread without linkedArticleIds gets an empty map, and otherwise every key
                // maps to its string value. A thread without attachments gets an empty list.
                ConversationItem(
                    thread.getString("id"), thread.optString("author"), thread.optString("body"), thread.optString("createdAt"),
                    thread.optJSONArray("attachments")?.objects()?.map { BeaconAttachment.fromJson(it) }.orEmpty(),
                    links.keys().asSequence().associateWith { links.getString(it) }
                )
            }
        )
    }
}

/**
 * Reads every index with getJSONObject, so an element that is not an object throws JSONException;
 * an empty array gives an empty list.
 */
internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
