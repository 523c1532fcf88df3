/*
 * Tests the tunnel's packet rewriting and relaying through the TunDevice of a Ready connection.
 * setUp connects through TestHosts, so each test runs against a live VpnThread and TcpServer, and
 * tearDown destroys the service. Packets go into the interface as if an app sent them, and what
 * the VPN thread writes back is read out of it.
 */
package io.galmefen.easyvpn.sdk

import io.galmefen.easyvpn.TestHosts
import io.galmefen.easyvpn.services.VpnGatewayService
import io.galmefen.easyvpn.stubs.TunDevice
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private lateinit var service: VpnGatewayService
    private lateinit var tun: TunDevice

    @Before
    fun setUp() {
        TestHosts.initialize()
        service = TestHosts.connectReady()
        tun = TunDevice.current!!
    }

    @After
    fun tearDown() {
        service.onDestroy()
    }

    /** A TCP segment with no payload and right checksums. */
    private fun packet(source: String, sourcePort: Int, destination: String, destPort: Int, protocol: Byte = Ipv4Packet.PROTOCOL_TCP) =
        ByteArray(40).also { data ->
            val ip = Ipv4Packet(data, 0).apply {
                headerLength = 20
                totalLength = 40
                ttl = 64
                this.protocol = protocol
                sourceAddress = IpAddressUtils.ipToInt(source)
                destinationAddress = IpAddressUtils.ipToInt(destination)
                verifyChecksum()
            }
            // The TCP data offset byte at 20 + 12, giving a 20-byte header.
            data[32] = 0x50
            TcpHeader(data, 20).apply {
                this.sourcePort = sourcePort
                this.destPort = destPort
                isChecksumValid(ip)
            }
        }

    /** Sends the app's first packet and returns the local server's port that it was looped to. */
    private fun loop(appPort: Int, destPort: Int): Int {
        tun.write(packet("10.1.1.1", appPort, "127.0.0.1", destPort))
        // The destination port of the looped packet is the local TcpServer's port.
        return TcpHeader(tun.read()!!, 20).destPort
    }

    @Test
    fun relaysAppConnectionToItsDestination() {
        ServerSocket(0, 1, loopback).use { destination ->
            thread { destination.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(5).reversedArray()) } }
            Socket().use { app ->
                app.bind(InetSocketAddress(loopback, 0))
                val serverPort = loop(app.localPort, destination.localPort)
                app.connect(InetSocketAddress(loopback, serverPort))
                app.getOutputStream().write("hello".toByteArray())
                assertEquals("olleh", String(app.getInputStream().readNBytes(5)))
            }
        }
    }

    @Test
    fun rewritesAppPacketsAndServerReplies() {
        // Neither a packet of another protocol nor one from another address comes back.
        tun.write(packet("10.1.1.1", 5000, "127.0.0.1", 443, Ipv4Packet.PROTOCOL_UDP))
        tun.write(packet("10.9.9.9", 5000, "127.0.0.1", 443))
        tun.write(packet("10.1.1.1", 5000, "127.0.0.1", 443))
        val looped = tun.read()!!
        val ip = Ipv4Packet(looped, 0)
        val tcp = TcpHeader(looped, 20)
        // The looped packet comes from the original destination address and goes to the app's
        // address.
        assertEquals("127.0.0.1" to "10.1.1.1", IpAddressUtils.intToIp(ip.sourceAddress) to IpAddressUtils.intToIp(ip.destinationAddress))
        assertEquals(5000, tcp.sourcePort)
        assertTrue(ip.verifyChecksum() && tcp.isChecksumValid(ip))
        // The server's reply reaches the app from the port it connected to.
        tun.write(packet("10.1.1.1", tcp.destPort, "127.0.0.1", 5000))
        val reply = tun.read()!!
        // Rewritten to come from the original destination port 443.
        assertEquals(443 to 5000, TcpHeader(reply, 20).run { sourcePort to destPort })
        assertTrue(TcpHeader(reply, 20).isChecksumValid(Ipv4Packet(reply, 0)))
    }
}
