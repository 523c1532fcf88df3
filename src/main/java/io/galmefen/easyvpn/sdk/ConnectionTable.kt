package io.galmefen.easyvpn.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * The app's connections by their source port, shared by the VPN thread and the local TCP server.
 */
internal object ConnectionTable {
    private val connections = ConcurrentHashMap<Int, Connection>()

    operator fun get(sourcePort: Int): Connection? = connections[sourcePort]

    operator fun set(sourcePort: Int, connection: Connection) {
        connections[sourcePort] = connection
    }
}
