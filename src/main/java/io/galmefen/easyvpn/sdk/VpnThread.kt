/*
 * Reads packets from a tun descriptor on its own thread and rewrites TCP ones so traffic from the
 * tun address passes through a local TCP server. The IPv4 and TCP views share one buffer, so each
 * packet is edited in place and written back out. ConnectionTable, keyed by the app's source port,
 * keeps the original destination port for replies.
 */
package io.galmefen.easyvpn.sdk

import io.galmefen.android.logger.SdkLogger
import io.galmefen.easyvpn.services.VpnGatewayService
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

class VpnThread(fd: FileDescriptor, private val tcpServer: TcpServer, private val listener: Listener? = null) : Thread("VpnThread") {
    interface Listener {
        fun onStart()
        fun onStop()
    }

    private val logger by lazy { SdkLogger("VpnThread") }
    private val tunAddress by lazy { IpAddressUtils.ipToInt(VpnGatewayService.VPN_ADDRESS) }
    private val input by lazy { FileInputStream(fd) }
    private val output by lazy { FileOutputStream(fd) }
    private val buffer by lazy { ByteArray(Short.MAX_VALUE.toInt()) }
    private val packet by lazy { Ipv4Packet(buffer, 0) }
    private val segment by lazy { TcpHeader(buffer, 20) }

    override fun run() {
        logger.d("VPN thread started")
        listener?.onStart()
        // Stops when interrupted or when readPacket returns -1 on end of stream or any error; an
        // empty read keeps looping.
        while (!interrupted() && readPacket() >= 0) {
        }
        logger.d("VPN thread finished")
        listener?.onStop()
    }

    private fun readPacket(): Int {
        return try {
            val count = input.read(buffer)
            if (count > 0) {
                forwardPacket(count)
            }
            count
        } catch (error: Throwable) {
            logger.d("Loop error", error)
            -1
        }
    }

    private fun forwardPacket(count: Int) {
        val wasProcessed = when (packet.protocol) {
            Ipv4Packet.PROTOCOL_TCP -> {
                // Packets from any other source are not written back.
                if (packet.sourceAddress != tunAddress) {
                    false
                } else if (tcpServer.localPort == null || segment.sourcePort != tcpServer.localPort) {
                    val sourcePort = segment.sourcePort
                    var connection = ConnectionTable[sourcePort]
                    if (connection == null) {
                        connection = Connection(sourcePort, packet.destinationAddress, segment.destPort)
                    }
                    ConnectionTable[sourcePort] = connection
                    // If localPort is null this throws; readPacket catches it and the thread
                    // stops.
                    segment.destPort = requireNotNull(tcpServer.localPort)
                    true
                } else {
                    // Reply from the local server: it comes from the port the app connected to,
                    // looked up by the app's port that the reply targets.
                    val connection = ConnectionTable[segment.destPort]
                    if (connection != null) {
                        segment.sourcePort = connection.destPort
                    }
                    true
                }
            }
            else -> {
                false
            }
        }
        if (wasProcessed) {
            // Swapping addresses sends the packet back in through the tun. Example with server
            // port 8080: app port 40000 to remote port 443 is redirected to port 8080; the
            // server's reply from 8080 to 40000 leaves with source port 443.
            packet.sourceAddress = packet.destinationAddress
            packet.destinationAddress = tunAddress
            segment.isChecksumValid(packet)
            output.write(packet.data, packet.offset, count)
        }
    }

    companion object {
        const val pollDelayMs = 100L
    }
}
