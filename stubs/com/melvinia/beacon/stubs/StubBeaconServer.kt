package com.melvinia.beacon.stubs

import com.melvinia.beacon.data.local.store.repository.AndroidContextHolder.Companion.SERVER_URL_SETTING
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the Beacon servers (the API, the docs and the chat server), which can't be had
 * here. An in-memory JDK HttpServer on 127.0.0.1 and a free port that serves only the calls the
 * library's client makes, plus calls that play the other side, with which tests and tries put in
 * their own input. start() points the library's client at it.
 */
class StubBeaconServer private constructor() : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val configs = ConcurrentHashMap<String, String>()
    private val articles = ConcurrentHashMap<String, JSONObject>()
    private val conversations = ConcurrentHashMap<String, Conversation>()
    private val attachments = ConcurrentHashMap<String, ByteArray>()
    private val agents = CopyOnWriteArrayList<JSONObject>()

    private class Conversation(val customer: String, val subject: String) {
        /** Newest first. */
        val threads = CopyOnWriteArrayList<JSONObject>()
    }

    /** Threads a page of a conversation holds. */
    @Volatile
    var pageSize = 20
    private val suggestions = CopyOnWriteArrayList<String>()

    /** "METHOD /path?query" of every call the client made, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** While set, every client call answers this HTTP status. */
    @Volatile
    var failWith: Int? = null

    /** Every client call waits this long before it is answered. */
    @Volatile
    var delayMillis = 0L

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun putConfig(beaconId: String, configJson: String) {
        configs[beaconId] = configJson
    }

    fun putArticle(id: String, title: String, text: String) {
        articles[id] = JSONObject().put("id", id).put("title", title).put("text", text)
    }

    fun putAgent(name: String, initials: String, photo: String? = null) {
        agents += JSONObject().put("name", name).put("initials", initials).putOpt("photo", photo)
    }

    /** The bytes uploaded under a file name. */
    fun upload(filename: String) = attachments[filename]

    fun putConversation(id: String, customer: String, subject: String) {
        conversations[id] = Conversation(customer, subject)
    }

    /** Adds a thread as the conversation's newest, with an attachment given as (id, file name, bytes). */
    fun putThread(
        conversationId: String,
        author: String,
        body: String,
        linkedArticleIds: Map<String, String> = emptyMap(),
        attachment: Triple<String, String, ByteArray>? = null
    ) {
        val thread = JSONObject().put("id", "t${System.nanoTime()}").put("author", author).put("body", body)
            .put("createdAt", java.time.Instant.now().toString()).put("linkedArticleIds", JSONObject(linkedArticleIds))
        attachment?.let { (id, filename, bytes) ->
            attachments[id] = bytes
            thread.put("attachments", JSONArray().put(JSONObject().put("id", id).put("filename", filename)))
        }
        conversations.getValue(conversationId).threads.add(0, thread)
    }

    /** A conversation's thread, by index from the newest, as the client would get it. */
    fun thread(conversationId: String, index: Int): JSONObject = conversations.getValue(conversationId).threads[index]

    /** Serves bytes (an avatar's image) at the URL it returns. */
    fun putImage(name: String, bytes: ByteArray): String {
        attachments[name] = bytes
        return "${url}attachments/$name"
    }

    /** The beacon's own suggestions, by the ids of articles put in. */
    fun putSuggestions(vararg ids: String) {
        suggestions.addAll(ids)
    }

    private fun handle(exchange: HttpExchange) {
        requests += "${exchange.requestMethod} ${exchange.requestURI}"
        Thread.sleep(delayMillis)
        val status = failWith
        val query = params(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.use { it.readBytes() }
        val answer = if (status == null) route(exchange.requestMethod, exchange.requestURI.path.trim('/').split('/'), query, body) else null
        val length = answer?.size ?: 0
        exchange.sendResponseHeaders(status ?: if (answer == null) 404 else 200, if (length == 0) -1 else length.toLong())
        exchange.responseBody.use { it.write(answer ?: ByteArray(0)) }
    }

    /** The client's calls: the answer's body, or null for 404. */
    private fun route(method: String, path: List<String>, query: Map<String, String>, body: ByteArray): ByteArray? = when {
        method == "GET" && path.size == 2 && path[0] == "beacons" -> configs[path[1]]?.toByteArray()
        method == "GET" && path.size == 4 && path[2] == "articles" -> articles[path[3]]?.toString()?.toByteArray()
        method == "GET" && path.size == 2 && path[0] == "attachments" -> attachments[path[1]]
        method == "GET" && path.size == 3 && path[2] == "search" -> search(query["query"].orEmpty(), query.getValue("page").toInt())
        method == "GET" && path.size == 3 && path[2] == "suggestions" -> items(suggestions.mapNotNull { articles[it] }).toString().toByteArray()
        method == "GET" && path.size == 3 && path[2] == "agents" -> JSONArray(agents).toString().toByteArray()
        method == "POST" && path == listOf("attachments") -> {
            val filename = query.getValue("filename")
            attachments[filename] = body
            filename.toByteArray()
        }
        method == "POST" && path == listOf("conversations") -> {
            val message = JSONObject(String(body))
            val id = "c${conversations.size + 1}"
            putConversation(id, query.getValue("customer"), message.getString("subject"))
            putThread(id, message.getString("name"), message.getString("text"))
            val ids = message.getJSONArray("attachments").let { ids -> List(ids.length()) { ids.getString(it) } }
            thread(id, 0).put("customFields", message.getJSONObject("customFields"))
                .put("attachments", JSONArray(ids.map { JSONObject().put("id", it).put("filename", it) }))
            id.toByteArray()
        }
        method == "GET" && path == listOf("conversations") -> {
            val customer = query["customer"].orEmpty()
            val own = conversations.filter { it.value.customer == customer && it.value.threads.isNotEmpty() }.entries
                .sortedByDescending { it.value.threads[0].getString("createdAt") }
                .map { (id, conversation) ->
                    JSONObject().put("id", id).put("subject", conversation.subject).put("preview", conversation.threads[0].getString("body"))
                        .put("updatedAt", conversation.threads[0].getString("createdAt"))
                }
            page(own, query, "conversations").toString().toByteArray()
        }
        path.size == 3 && path[0] == "conversations" -> customersConversation(path[1], query)?.let { conversation ->
            if (method == "POST") {
                putThread(path[1], conversation.customer, JSONObject(String(body)).getString("text"))
                ByteArray(0)
            } else {
                page(conversation.threads, query, "threads").put("subject", conversation.subject).toString().toByteArray()
            }
        }
        else -> null
    }

    /** The page the query asks for (from 1), under the given name, with the number of pages. */
    private fun page(all: List<JSONObject>, query: Map<String, String>, name: String): JSONObject {
        val page = query.getValue("page").toInt()
        return JSONObject().put("page", page).put("pages", maxOf(1, (all.size + pageSize - 1) / pageSize))
            .put(name, JSONArray(all.drop((page - 1) * pageSize).take(pageSize)))
    }

    private fun customersConversation(id: String, query: Map<String, String>) =
        conversations[id]?.takeIf { it.customer == query["customer"].orEmpty() }

    /** Articles whose title or text holds the query, by id, PAGE_SIZE a page from page 0. */
    private fun search(query: String, page: Int): ByteArray {
        val found = articles.values.filter { "${it["title"]} ${it["text"]}".contains(query, true) }.sortedBy { "${it["id"]}" }
        return items(found.drop(page * PAGE_SIZE).take(PAGE_SIZE)).put("hasMore", found.size > (page + 1) * PAGE_SIZE).toString().toByteArray()
    }

    private fun items(list: List<JSONObject>) = JSONObject().put("items", JSONArray(list.map { JSONObject().put("id", it["id"]).put("title", it["title"]) }))

    private fun params(query: String?) = query.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    override fun close() {
        server.stop(0)
        System.clearProperty(SERVER_URL_SETTING)
    }

    companion object {
        const val PAGE_SIZE = 5

        fun start(): StubBeaconServer = StubBeaconServer().apply {
            server.createContext("/") { handle(it) }
            server.start()
            System.setProperty(SERVER_URL_SETTING, url)
        }
    }
}
