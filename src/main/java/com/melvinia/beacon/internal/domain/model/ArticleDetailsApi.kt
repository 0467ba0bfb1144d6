/*
 * Parses a docs article from JSON; only id is required, and a missing title or text becomes an
 * empty string.
 */
package com.melvinia.beacon.internal.domain.model

import org.json.JSONObject

/**
 * A docs article as the docs server returns it; text is HTML.
 */
data class ArticleDetailsApi(val id: String, val title: String, val text: String) {
    companion object {
        fun fromJson(json: JSONObject) =
            ArticleDetailsApi(json.getString("id"), json.optString("title"), json.optString("text"))
    }
}
