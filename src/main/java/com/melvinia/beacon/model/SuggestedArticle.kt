/*
 * One sealed, serializable type covers both suggestion kinds, so a when over them is exhaustive.
 */
package com.melvinia.beacon.model

import java.io.Serializable

/**
 * A suggestion shown on home: an article by its id, or a plain link.
 */
sealed class SuggestedArticle : Serializable {
    data class SuggestedArticleWithId(val id: String) : SuggestedArticle()
    data class SuggestedLink(val text: String, val url: String) : SuggestedArticle()
}
