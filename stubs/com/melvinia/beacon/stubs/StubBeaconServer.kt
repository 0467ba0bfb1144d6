package com.melvinia.beacon.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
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

    /** Serves bytes (an avatar's image) at the URL it returns. */
    fun putImage(name: String, bytes: ByteArray): String {
        server.createContext("/images/$name") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { o -> o.write(bytes) } }
        return "${url}images/$name"
    }

    private fun handle(exchange: HttpExchange) {
        requests += "${exchange.requestMethod} ${exchange.requestURI}"
        Thread.sleep(delayMillis)
        val status = failWith
        val answer = if (status == null) route(exchange.requestMethod, exchange.requestURI.path.trim('/').split('/')) else null
        val bytes = answer?.toByteArray() ?: ByteArray(0)
        exchange.sendResponseHeaders(status ?: if (answer == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The client's calls: the answer's body, or null for 404. */
    private fun route(method: String, path: List<String>): String? = when {
        method == "GET" && path.size == 2 && path[0] == "beacons" -> configs[path[1]]
        method == "GET" && path.size == 4 && path[2] == "articles" -> articles[path[3]]?.toString()
        else -> null
    }

    override fun close() {
        server.stop(0)
        System.clearProperty(SERVER_URL_SETTING)
    }

    companion object {
        /** The system property the library's client reads its server URL from. */
        const val SERVER_URL_SETTING = "com.melvinia.beacon.serverUrl"

        fun start(): StubBeaconServer = StubBeaconServer().apply {
            server.createContext("/") { handle(it) }
            server.start()
            System.setProperty(SERVER_URL_SETTING, url)
        }
    }
}
