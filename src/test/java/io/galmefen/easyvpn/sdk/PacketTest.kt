/*
 * Checks the checksum code of Ipv4Packet and TcpHeader on one reference packet, and
 * IpAddressUtils' conversions both ways.
 */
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
    fun checksumsAreVerifiedAndRewritten() {
        assertTrue(Ipv4Packet(reference, 0).let { it.verifyChecksum() && TcpHeader(reference, 20).isChecksumValid(it) })
        val data = reference.copyOf()
        // Zeroes one byte of each checksum: the IPv4 field at offset 10 and the TCP field at 20 +
        // 16.
        data[11] = 0
        data[37] = 0
        val ip = Ipv4Packet(data, 0)
        assertFalse(ip.verifyChecksum())
        assertFalse(TcpHeader(data, 20).isChecksumValid(ip))
        // The failed checks wrote the computed checksums back, which restores the original bytes.
        assertTrue(data.contentEquals(reference))
    }

    @Test
    fun ipAddressesConvertBothWays() {
        // Addresses map to big-endian ints, first octet in the high byte.
        assertEquals(0x0A010101, IpAddressUtils.ipToInt("10.1.1.1"))
        assertEquals(0xCB007107.toInt(), IpAddressUtils.ipToInt("203.0.113.7"))
        assertEquals("203.0.113.7", IpAddressUtils.intToIp(0xCB007107.toInt()))
    }
}
