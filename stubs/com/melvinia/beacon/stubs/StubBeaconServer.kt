package com.melvinia.beacon.stubs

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

    /** The beacon's own suggestions, by the ids of articles put in. */
    fun putSuggestions(vararg ids: String) {
        suggestions.addAll(ids)
    }

    private fun handle(exchange: HttpExchange) {
        requests += "${exchange.requestMethod} ${exchange.requestURI}"
        Thread.sleep(delayMillis)
        val status = failWith
        val answer = if (status == null) route(exchange.requestMethod, exchange.requestURI.path.trim('/').split('/'), params(exchange.requestURI.rawQuery)) else null
        val bytes = answer?.toByteArray() ?: ByteArray(0)
        exchange.sendResponseHeaders(status ?: if (answer == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The client's calls: the answer's body, or null for 404. */
    private fun route(method: String, path: List<String>, params: Map<String, String>): String? = when {
        method == "GET" && path.size == 2 && path[0] == "beacons" -> configs[path[1]]
        method == "GET" && path.size == 4 && path[2] == "articles" -> articles[path[3]]?.toString()
        method == "GET" && path.size == 3 && path[2] == "search" -> search(params["query"].orEmpty(), params["page"]!!.toInt())
        method == "GET" && path.size == 3 && path[2] == "suggestions" -> items(suggestions.mapNotNull { articles[it] }).toString()
        else -> null
    }

    /** Articles whose title or text holds the query, by id, PAGE_SIZE a page from page 0. */
    private fun search(query: String, page: Int): String {
        val found = articles.values.filter { "${it["title"]} ${it["text"]}".contains(query, true) }.sortedBy { "${it["id"]}" }
        return items(found.drop(page * PAGE_SIZE).take(PAGE_SIZE)).put("hasMore", found.size > (page + 1) * PAGE_SIZE).toString()
    }

    private fun items(list: List<JSONObject>) = JSONObject().put("items", JSONArray(list.map { JSONObject().put("id", it["id"]).put("title", it["title"]) }))

    private fun params(query: String?) = query.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    override fun close() {
        server.stop(0)
        System.clearProperty(SERVER_URL_SETTING)
    }

    companion object {
        /** The system property the library's client reads its server URL from. */
        const val SERVER_URL_SETTING = "com.melvinia.beacon.serverUrl"

        const val PAGE_SIZE = 5

        fun start(): StubBeaconServer = StubBeaconServer().apply {
            server.createContext("/") { handle(it) }
            server.start()
            System.setProperty(SERVER_URL_SETTING, url)
        }
    }
}
