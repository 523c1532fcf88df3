package io.galmefen.easyvpn.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketTest {
    /** 10.1.1.1:5000 -> 127.0.0.1:443, PSH ACK with "ping"; checksums 0x9483 (IPv4) and 0x31b1 (TCP). */
    private val reference = "4500002c1c464000400694830a0101017f000001138801bb00000001000000005018ffff31b1000070696e67"
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun headerFieldsAndChecksums() {
        val ip = Ipv4Packet(reference, 0)
        val tcp = TcpHeader(reference, 20)
        assertEquals(listOf(20, 24, 6), listOf(ip.headerLength, ip.payloadLength, ip.protocol.toInt()))
        assertEquals("10.1.1.1" to "127.0.0.1", IpAddressUtils.intToIp(ip.sourceAddress) to IpAddressUtils.intToIp(ip.destinationAddress))
        assertEquals(5000 to 443, tcp.sourcePort to tcp.destPort)
        assertTrue(ip.verifyChecksum() && tcp.isChecksumValid(ip))
    }

    @Test
    fun wrongChecksumsAreDetectedAndRewritten() {
        val data = reference.copyOf()
        data[11] = 0
        data[37] = 0
        val ip = Ipv4Packet(data, 0)
        val tcp = TcpHeader(data, 20)
        assertFalse(ip.verifyChecksum())
        assertFalse(tcp.isChecksumValid(ip))
        assertTrue(data.contentEquals(reference))
    }

    @Test
    fun unsignedPortsAreWrittenInPlace() {
        val data = reference.copyOf()
        TcpHeader(data, 20).sourcePort = 65000
        assertEquals(65000, TcpHeader(data, 20).sourcePort)
        assertEquals(listOf(0xFD.toByte(), 0xE8.toByte()), listOf(data[20], data[21]))
    }

    @Test
    fun ipAddressesConvertBothWays() {
        assertEquals(0x0A010101, IpAddressUtils.ipToInt("10.1.1.1"))
        assertEquals(0xCB007107.toInt(), IpAddressUtils.ipToInt("203.0.113.7"))
        assertEquals("203.0.113.7", IpAddressUtils.intToIp(0xCB007107.toInt()))
    }
}
