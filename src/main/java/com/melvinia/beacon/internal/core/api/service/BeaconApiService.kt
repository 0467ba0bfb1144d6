/*
 * Declares the blocking calls the library makes to the Beacon servers: reading a beacon's config,
 * docs articles, suggestions and agents, paging through a customer's conversations and their
 * threads, and sending messages, replies and uploads. The calls share no state. uploadAttachment
 * has to run before sendMessage, because its returned ids are what goes into attachmentIds.
 */
package com.melvinia.beacon.internal.core.api.service

import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleDetailsApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.ConversationsPageApi

import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.ArticlesPage

/**
 * The Beacon servers' calls; each blocks until the answer is read, so callers run it off the main
 * thread, and throws IOException when the call fails.
 */
internal interface BeaconApiService {
    /**
     * The config whose flags tell which features the beacon offers.
     */
    fun getConfig(beaconId: String): BeaconConfigApi

    /**
     * One docs article, looked up by its id.
     */
    fun getArticle(beaconId: String, id: String): ArticleDetailsApi

    /** A page (from 1) of the customer's conversation. */
    fun getThreads(email: String, conversationId: String, page: Int): ConversationThreadsApi

    /**
     * The raw bytes of an attachment, by the id under which the threads list it.
     */
    fun getAttachment(id: String): ByteArray

    /** A page (from 1) of the customer's conversations. */
    fun getConversations(email: String, page: Int): ConversationsPageApi

    fun getAgents(beaconId: String): List<BeaconAgent>

    /** Uploads a file; returns the id a message names it by. */
    fun uploadAttachment(filename: String, type: String, bytes: ByteArray): String

    /** Starts a conversation of the customer with a message; returns its id. */
    fun sendMessage(email: String, name: String, subject: String, text: String, customFields: Map<Int, String>, attachmentIds: List<String>): String

    /**
     * Adds text to an existing conversation; nothing is returned, so a failure shows only as the
     * thrown exception.
     */
    fun reply(email: String, conversationId: String, text: String)

    /** The docs articles matching the query; pages count from 0. */
    fun searchArticles(beaconId: String, query: String, page: Int): ArticlesPage

    fun getSuggestions(beaconId: String): List<ArticleUI>
}
