/*
 * Reads and writes IPv4 header fields over a packet byte array, with each property tied to a fixed
 * header offset through the inherited Packet accessors, so the class keeps no state of its own.
 */
package io.galmefen.easyvpn.sdk

internal class Ipv4Packet(data: ByteArray, offset: Int) : Packet(data, offset) {

    var checksum: Short
        get() = getShort(CHECKSUM_OFFSET)
        set(checksum) {
            setShort(CHECKSUM_OFFSET, checksum)
        }

    /**
     * Total length minus header length: a 60-byte packet with a 20-byte header gives 40.
     */
    val payloadLength: Int
        get() = totalLength - headerLength

    var destinationAddress: Int
        get() = getInt(DST_ADDR_OFFSET)
        set(destinationAddress) {
            setInt(DST_ADDR_OFFSET, destinationAddress)
        }

    /**
     * These 16 bits hold the three flag bits together with the 13-bit fragment offset.
     */
    var flags: Short
        get() = getShort(FLAGS_OFFSET)
        set(flags) {
            setShort(FLAGS_OFFSET, flags)
        }

    /**
     * The low nibble of the first byte counts 32-bit words, so 0x45 reads as 5 * 4 = 20; the
     * setter always writes version 4 on top, turning 20 into 0x40 or 5 = 0x45.
     */
    var headerLength: Int
        get() = (getByte(VERSION_IHL_OFFSET).toInt() and 0x0F) * 4
        set(headerLength) {
            setByte(VERSION_IHL_OFFSET, (0x40 or headerLength / 4).toByte())
        }

    var identification: Short
        get() = getShort(ID_OFFSET)
        set(identification) {
            setShort(ID_OFFSET, identification)
        }

    var protocol: Byte
        get() = getByte(PROTOCOL_OFFSET)
        set(protocol) {
            setByte(PROTOCOL_OFFSET, protocol)
        }

    var sourceAddress: Int
        get() = getInt(SRC_ADDR_OFFSET)
        set(sourceAddress) {
            setInt(SRC_ADDR_OFFSET, sourceAddress)
        }

    var typeOfService: Byte
        get() = getByte(TOS_OFFSET)
        set(typeOfService) {
            setByte(TOS_OFFSET, typeOfService)
        }

    var totalLength: Short
        get() = getShort(TOTAL_LENGTH_OFFSET)
        set(totalLength) {
            setShort(TOTAL_LENGTH_OFFSET, totalLength)
        }

    var ttl: Byte
        get() = getByte(TTL_OFFSET)
        set(ttl) {
            setByte(TTL_OFFSET, ttl)
        }

    /**
     * The field is zeroed before summing the first headerLength bytes so the stored value does not
     * feed its own sum; the result is then written back, so afterwards the header holds the
     * calculated checksum whether or not it matched.
     */
    fun verifyChecksum(): Boolean {
        val originalChecksum = checksum
        checksum = 0
        val calculatedChecksum = checksum(0, 0, headerLength)
        checksum = calculatedChecksum
        return originalChecksum == calculatedChecksum
    }

    companion object {
        const val PROTOCOL_ICMP: Byte = 0x01
        const val PROTOCOL_TCP: Byte = 0x06
        const val PROTOCOL_UDP: Byte = 0x11
        private const val CHECKSUM_OFFSET = 10
        private const val DST_ADDR_OFFSET = 16
        private const val FLAGS_OFFSET = 6
        private const val ID_OFFSET = 4
        private const val OPTIONS_OFFSET = 20
        private const val PROTOCOL_OFFSET = 9
        private const val SRC_ADDR_OFFSET = 12
        private const val TOS_OFFSET = 1
        private const val TOTAL_LENGTH_OFFSET = 2
        private const val TTL_OFFSET = 8
        private const val VERSION_IHL_OFFSET = 0
    }
}
