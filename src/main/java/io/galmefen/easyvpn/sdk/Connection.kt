package io.galmefen.easyvpn.sdk

/**
 * A TCP connection that an app opened through the tunnel: its own port and the destination it
 * asked for.
 */
internal data class Connection(val sourcePort: Int, val destinationAddress: Int, val destPort: Int)
