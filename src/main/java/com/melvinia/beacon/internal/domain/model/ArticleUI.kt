/*
 * Parses article rows from JSON and groups a search's rows into pages; id is required, and a
 * missing title becomes empty.
 */
package com.melvinia.beacon.internal.domain.model

import org.json.JSONObject

/** An article row: its id (or docs link) and title. */
data class ArticleUI(val id: String, val title: String) {
    companion object {
        fun fromJson(json: JSONObject) = ArticleUI(json.getString("id"), json.optString("title"))
    }
}

/** One page of a docs search. */
data class ArticlesPage(val articles: List<ArticleUI>, val hasMore: Boolean)
