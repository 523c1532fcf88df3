package io.galmefen.easyvpn.sdk

import java.io.FileDescriptor

/**
 * Runs the tunnel on the VPN interface's descriptor: the local TCP server and the VPN thread that
 * loops the apps' traffic to it.
 */
internal class TunnelRunner private constructor(private val tcpServer: TcpServer, private val vpnThread: VpnThread) {

    fun stop() {
        vpnThread.interrupt()
        tcpServer.stop()
    }

    companion object {
        /**
         * The relays open their sockets with the session's bypass client, so they do not loop
         * back into the tunnel.
         */
        fun create(trappedFileDescriptor: FileDescriptor, tunnelSession: TunnelWebSocket): TunnelRunner {
            val tcpServer = TcpServer(tunnelSession.okHttpClient.socketFactory).apply { start() }
            val vpnThread = VpnThread(trappedFileDescriptor, tcpServer).apply { start() }
            return TunnelRunner(tcpServer, vpnThread)
        }
    }
}
