package io.galmefen.easyvpn.sdk

object IpAddressUtils {

    fun intToIp(ip: Int): String =
        String.format(
            "%s.%s.%s.%s",
            (ip shr 24) and 255,
            (ip shr 16) and 255,
            (ip shr 8) and 255,
            ip and 255
        )

    fun ipToInt(ip: String): Int {
        // Podzial adresu IP na 4 czesci, kazda zajmuje 8 bitow wyniku
        // metoda split zwraca liste czesci rozdzielonych separatorem "."
        // a nastepnie kazda czesc jest zamieniana na liczbe typu Int
        val parts = ip.split(".")
        return ((parts[0].toInt() shl 24)
                or (parts[1].toInt() shl 16)
                or (parts[2].toInt() shl 8)
                or (parts[3].toInt()))
    }
}
