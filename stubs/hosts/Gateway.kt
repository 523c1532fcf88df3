// Plain stand-in for the VPN gateway, which is not rebuilt: a Socket.IO server on loopback that checks the
// handshake's credentials, sends the session's user id and contract, and answers a tunnelling request for a
// country with the address it was given for it, or with a failed room join.
package io.galmefen.easyvpn.stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import io.galmefen.easyvpn.api.models.Credentials
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Gateway(private val credentials: Credentials, private val rooms: Map<String, String>) {
    private val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val url = "http://127.0.0.1:$port"

    /** The query of each handshake, in order. */
    val handshakes = CopyOnWriteArrayList<Map<String, String>>()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    private val server = SocketIOServer(Configuration().also {
        it.hostname = "127.0.0.1"
        it.port = port
    })

    init {
        server.addConnectListener { client ->
            val query = client.handshakeData.urlParams.mapValues { it.value.first() }
            handshakes += query
            if (query["user"] != credentials.username || query["pass"] != credentials.password ||
                query["auth"] != credentials.tunnelingHash) {
                client.disconnect()
                return@addConnectListener
            }
            // Events sent inside this listener would reach the client before its connect.
            scheduler.schedule({
                client.sendEvent("user_id", query["userID"] ?: client.sessionId.toString())
                client.sendEvent("contract", query["contract"] ?: UUID.randomUUID().toString())
                client.sendEvent("tunnel_ready_for_send_data")
            }, 200, TimeUnit.MILLISECONDS)
        }
        server.addEventListener("tunneling_request", String::class.java) { client, country, _ ->
            val address = rooms[country]
            if (address == null) {
                client.sendEvent("connect_to_room_failed", country)
            } else {
                client.sendEvent("connection_address", address)
                client.sendEvent("tunneling_ready", true)
            }
        }
    }

    fun start(): Gateway = apply { server.start() }

    fun stop() {
        server.stop()
    }

    fun send(event: String, vararg data: Any) {
        server.broadcastOperations.sendEvent(event, *data)
    }

    fun disconnectClients() {
        server.allClients.forEach { it.disconnect() }
    }
}
