/*
 * Gives big-endian read and write access to a shared byte array at positions relative to a base
 * offset, and computes the ones' complement checksum used in IP and TCP headers. Subclasses pass
 * in the buffer and where their header starts, so several views can edit the same packet bytes.
 */
package io.galmefen.easyvpn.sdk

abstract class Packet(val data: ByteArray, val offset: Int) {
    fun getByte(offset: Int): Byte = data[offset + this.offset]
    fun setByte(offset: Int, value: Byte) {
        data[offset + this.offset] = value
    }

    /**
     * Big-endian: bytes 0x12, 0x34 read as 0x1234.
     */
    fun getShort(offset: Int): Short =
        ((data[offset + this.offset + 1].toInt() and 0xFF) or ((data[offset + this.offset + 0].toInt() and 0xFF) shl 8)).toShort()

    fun setShort(offset: Int, value: Short) {
        data[offset + this.offset + 0] = (value.toInt() shr 8).toByte()
        data[offset + this.offset + 1] = value.toByte()
    }

    fun getInt(offset: Int): Int = ((data[offset + this.offset + 3].toInt() and 0xFF)) or
            (data[offset + this.offset + 2].toInt() and 0xFF shl 8) or
            (data[offset + this.offset + 1].toInt() and 0xFF shl 16) or
            (data[offset + this.offset + 0].toInt() and 0xFF shl 24)

    fun setInt(offset: Int, value: Int) {
        data[offset + this.offset + 0] = (value shr 24).toByte()
        data[offset + this.offset + 1] = (value shr 16).toByte()
        data[offset + this.offset + 2] = (value shr 8).toByte()
        data[offset + this.offset + 3] = (value.toByte())
    }

    /**
     * An odd final byte counts as the high byte of a word, so a trailing 0xAB adds 0xAB00.
     */
    fun sumWords(offset: Int, length: Int): Long {
        var sum = 0L
        var wordOffset = offset
        var wordsLength = length
        // Sum all the words together, adding the final byte if size is odd
        while (wordsLength > 1) {
            val word = getShort(wordOffset)
            sum += word.toInt() and 0xFFFF
            wordOffset += 2
            wordsLength -= 2
        }
        if (wordsLength > 0) {
            sum += getByte(wordOffset).toInt() and 0xFF shl 8
        }

        return sum
    }

    fun checksum(initial: Long, offset: Int, length: Int): Short {
        var sum = initial + sumWords(offset, length)

        // Fold 32-bit sum to 16 bits
        while (sum shr 16 > 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        sum = sum.inv()
        return sum.toInt().toShort()
    }
}
