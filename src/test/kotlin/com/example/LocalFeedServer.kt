package com.example

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * A loopback-only HTTP server for tests: GET serves the files under root, and a POST to the
 * Gemini generateContent path answers with the stand-in reply. Call close() when done.
 */
class LocalFeedServer(
    private val root: File,
    private val geminiReply: File = File("stubs/gemini/generateContent.json")
) : AutoCloseable {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** The body of the last POST received, so a test can see what the app sent. */
    @Volatile
    var lastPostBody: String? = null
        private set

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        if (exchange.requestMethod == "POST") lastPostBody = String(body, Charsets.UTF_8)
        val path = exchange.requestURI.path
        val file = when {
            exchange.requestMethod == "POST" && path.endsWith(":generateContent") -> geminiReply
            exchange.requestMethod == "GET" -> File(root, path.removePrefix("/")).canonicalFile
                .takeIf { it.path.startsWith(root.canonicalPath + File.separator) && it.isFile }
            else -> null
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() {
        server.stop(0)
    }
}
