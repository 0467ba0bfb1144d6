/*
 * Implements BeaconApiService over HttpURLConnection. Every method builds a path, sends it through
 * request(), and parses the returned bytes with org.json or a model's fromJson. Config,
 * conversations, agents, attachments and messages go to BASE_API_URL; articles, search and
 * suggestions go to BASE_API_CLOUD_FRONT_URL. Every call blocks its thread and throws IOException
 * on a network failure or a non-2xx status.
 */
package com.melvinia.beacon.data.local.store.repository

import android.content.Context
import com.melvinia.beacon.internal.core.api.service.BeaconApiService
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleDetailsApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.ConversationsPageApi
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.ArticlesPage
import com.melvinia.beacon.ui.BuildConfig
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.objects
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The library's HTTP client. Every call goes to the BuildConfig base URLs, or to the server that
 * the system property SERVER_URL_SETTING names (the stand-in server in tests).
 */
internal class AndroidContextHolder(private val context: Context) : BeaconApiService {

    override fun getConfig(beaconId: String): BeaconConfigApi =
        BeaconConfigApi.fromJson(json(BuildConfig.BASE_API_URL, "GET", "beacons/$beaconId"))

    override fun getArticle(beaconId: String, id: String): ArticleDetailsApi =
        ArticleDetailsApi.fromJson(json(BuildConfig.BASE_API_CLOUD_FRONT_URL, "GET", "beacons/$beaconId/articles/$id"))

    /**
     * The email goes into the query string, so it is URL-encoded, while the conversation id is
     * placed in the path as it is.
     */
    override fun getThreads(email: String, conversationId: String, page: Int) = ConversationThreadsApi.fromJson(
        json(BuildConfig.BASE_API_URL, "GET", "conversations/$conversationId/threads?page=$page&customer=${encode(email)}")
    )

    override fun getConversations(email: String, page: Int) = ConversationsPageApi.fromJson(
        json(BuildConfig.BASE_API_URL, "GET", "conversations?page=$page&customer=${encode(email)}")
    )

    /**
     * Returns the raw body bytes without decoding them.
     */
    override fun getAttachment(id: String) = request(BuildConfig.BASE_API_URL, "GET", "attachments/$id")

    override fun getAgents(beaconId: String) =
        JSONArray(String(request(BuildConfig.BASE_API_URL, "GET", "beacons/$beaconId/agents"))).objects().map {
            // A missing or empty photo becomes null. name and initials are required, and getString
            // throws a JSONException when either is absent.
            BeaconAgent(it.getString("name"), it.getString("initials"), it.optString("photo").ifEmpty { null })
        }

    override fun uploadAttachment(filename: String, type: String, bytes: ByteArray) =
        String(request(BuildConfig.BASE_API_URL, "POST", "attachments?filename=${encode(filename)}", bytes, type))

    override fun sendMessage(
        email: String, name: String, subject: String, text: String, customFields: Map<Int, String>, attachmentIds: List<String>
    ) = String(
        request(
            BuildConfig.BASE_API_URL, "POST", "conversations?customer=${encode(email)}",
            JSONObject().put("name", name).put("subject", subject).put("text", text)
                .put("customFields", JSONObject(customFields.mapKeys { it.key.toString() })).put("attachments", JSONArray(attachmentIds))
                .toString().toByteArray()
        )
    )

    /**
     * The response body is read and then discarded.
     */
    override fun reply(email: String, conversationId: String, text: String) {
        request(BuildConfig.BASE_API_URL, "POST", "conversations/$conversationId/threads?customer=${encode(email)}",
            JSONObject().put("text", text).toString().toByteArray())
    }

    override fun searchArticles(beaconId: String, query: String, page: Int): ArticlesPage =
        docs("beacons/$beaconId/search?query=${encode(query)}&page=$page")
            .let { ArticlesPage(articles(it), it.optBoolean("hasMore")) }

    override fun getSuggestions(beaconId: String): List<ArticleUI> = articles(docs("beacons/$beaconId/suggestions"))

    private fun docs(path: String) = json(BuildConfig.BASE_API_CLOUD_FRONT_URL, "GET", path)

    private fun articles(json: JSONObject) =
        json.getJSONArray("items").let { items -> List(items.length()) { ArticleUI.fromJson(items.getJSONObject(it)) } }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun json(baseUrl: String, method: String, path: String) = JSONObject(String(request(baseUrl, method, path)))

    private fun request(
        baseUrl: String, method: String, path: String, body: ByteArray? = null, type: String = "application/json"
    ): ByteArray {
        // When set, the system property replaces the base URL for every call. Paths never start
        // with a slash, so any base URL must end with one.
        val connection = URL((System.getProperty(SERVER_URL_SETTING) ?: baseUrl) + path)
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                // doOutput and Content-Type must be set before the output stream is opened,
                // because opening it starts the request.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", type)
                connection.outputStream.use { it.write(body) }
            }
            // responseCode completes the exchange if it is not done yet. A 404, for example,
            // becomes IOException with "GET beacons/x failed: HTTP 404", and the error body is
            // never read.
            if (connection.responseCode !in 200..299) {
                throw IOException("$method $path failed: HTTP ${connection.responseCode}")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // The finally block disconnects after both a return and a throw.
            connection.disconnect()
        }
    }

    companion object {
        const val SERVER_URL_SETTING = "com.melvinia.beacon.serverUrl"
    }
}
