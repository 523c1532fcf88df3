package io.galmefen.easyvpn.sdk

/**
 * View over a TCP header starting at offset in data; ports are unsigned 16-bit values read and
 * written in place.
 */
internal class TcpHeader(data: ByteArray, offset: Int) : Packet(data, offset) {

    var sourcePort: Int
        get() = getShort(SRC_PORT_OFFSET).toInt() and 0xFFFF
        set(sourcePort) {
            setShort(SRC_PORT_OFFSET, sourcePort.toShort())
        }

    var destPort: Int
        get() = getShort(DST_PORT_OFFSET).toInt() and 0xFFFF
        set(destPort) {
            setShort(DST_PORT_OFFSET, destPort.toShort())
        }

    /**
     * Sums the IPv4 pseudo-header and the segment with the checksum field zeroed. As in
     * [Ipv4Packet.verifyChecksum], the computed value is written back.
     */
    fun isChecksumValid(ipv4: Ipv4Packet): Boolean {
        val originalChecksum = getShort(CHECKSUM_OFFSET)
        setShort(CHECKSUM_OFFSET, 0)
        val length = ipv4.payloadLength
        val pseudoHeader = (ipv4.sourceAddress ushr 16) + (ipv4.sourceAddress and 0xFFFF) +
                (ipv4.destinationAddress ushr 16) + (ipv4.destinationAddress and 0xFFFF) +
                (ipv4.protocol.toInt() and 0xFF) + length
        val calculatedChecksum = checksum(pseudoHeader.toLong(), 0, length)
        setShort(CHECKSUM_OFFSET, calculatedChecksum)
        return originalChecksum == calculatedChecksum
    }

    companion object {
        private const val SRC_PORT_OFFSET = 0
        private const val DST_PORT_OFFSET = 2
        private const val CHECKSUM_OFFSET = 16
    }
}
