/*
 * Holds fetched article details in memory by id for the life of the process. The concurrent map
 * lets threads read and put without locking, and a second put of an id replaces the first.
 */
package com.melvinia.beacon.core.domain.source.article

import com.melvinia.beacon.internal.domain.model.ArticleDetailsApi
import java.util.concurrent.ConcurrentHashMap

/**
 * The articles already loaded in this process, by id.
 */
internal class ArticleCache {
    private val articles = ConcurrentHashMap<String, ArticleDetailsApi>()

    operator fun get(id: String): ArticleDetailsApi? = articles[id]

    fun put(article: ArticleDetailsApi) {
        articles[article.id] = article
    }
}
