// Stand-in for the core's backend API, which cannot be had: a small HTTP server on loopback that serves
// the data its caller hands it, an account's EasyVPN settings and the server list, as GalmefenCore and
// ServerApi ask for them. An account it does not know is not found.
package io.galmefen.easyvpn.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.galmefen.easyvpn.api.models.SdkSettings
import io.galmefen.easyvpn.rest.models.Server
import java.net.InetAddress
import java.net.InetSocketAddress

class Backend(val settings: MutableMap<String, SdkSettings>, var servers: List<Server>) {
    private val gson = Gson()
    private var server: HttpServer? = null
    private var port = 0
    val url get() = "http://127.0.0.1:$port/"

    /** Listens on a free port the first time, and on the same port after a stop. */
    fun start(): Backend = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        port = server!!.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = when {
            path == listOf("servers") -> gson.toJson(servers)
            path.size == 5 && path[0] == "accounts" && path.drop(2) == listOf("products", "easyvpn", "settings") ->
                settings[path[1]]?.let { gson.toJson(it) }
            else -> null
        }
        val bytes = (body ?: "{\"error\":\"not found\"}").toByteArray()
        exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
