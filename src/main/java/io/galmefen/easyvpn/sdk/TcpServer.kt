package io.galmefen.easyvpn.sdk

import io.galmefen.android.logger.SdkLogger
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import javax.net.SocketFactory
import kotlin.concurrent.thread

/**
 * The local server that VpnThread loops the apps' TCP traffic to. Each accepted connection is
 * relayed to the destination its app asked for, found by the peer's port in [ConnectionTable].
 */
class TcpServer(private val socketFactory: SocketFactory) {
    private val logger by lazy { SdkLogger("TcpServer") }
    private val serverSocket = ServerSocket()
    private val openSockets = Collections.synchronizedSet(HashSet<Socket>())

    @Volatile
    var localPort: Int? = null
        private set

    fun start() {
        serverSocket.bind(InetSocketAddress(0))
        localPort = serverSocket.localPort
        thread(name = "TcpServer", isDaemon = true) {
            while (!serverSocket.isClosed) {
                val client = try {
                    serverSocket.accept()
                } catch (e: Exception) {
                    break
                }
                thread(name = "TcpServer relay", isDaemon = true) { relay(client) }
            }
        }
    }

    fun stop() {
        serverSocket.close()
        synchronized(openSockets) { openSockets.toList() }.forEach { it.close() }
    }

    private fun relay(client: Socket) {
        openSockets.add(client)
        val connection = ConnectionTable[client.port]
        if (connection == null) {
            logger.d("No connection for port ${client.port}")
            return close(client)
        }
        val remote = socketFactory.createSocket().also { openSockets.add(it) }
        try {
            remote.connect(InetSocketAddress(IpAddressUtils.intToIp(connection.destinationAddress), connection.destPort))
        } catch (e: Exception) {
            logger.d("Relay to $connection failed", e)
            return close(client, remote)
        }
        thread(name = "TcpServer relay", isDaemon = true) { pipe(remote, client) }
        pipe(client, remote)
    }

    /**
     * Copies one direction until its end, then half-closes the other side; the direction that
     * ends last closes both sockets.
     */
    private fun pipe(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
            to.shutdownOutput()
            if (!from.isOutputShutdown) return
        } catch (e: Exception) {
        }
        close(from, to)
    }

    private fun close(vararg sockets: Socket) {
        sockets.forEach {
            openSockets.remove(it)
            runCatching { it.close() }
        }
    }
}
