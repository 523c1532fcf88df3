// Plain stand-in for the tun device, which Robolectric does not have: a shadow of VpnService.Builder whose
// establish() hands out one end of a connected pair of loopback datagram sockets, one packet a datagram.
// The other end lets a run write packets in and read what the SDK writes back; the built configuration
// stays readable. Registered in robolectric.properties.
package io.galmefen.easyvpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    // The framework parses addresses with an Android-only InetAddress method, and checks apps with a
    // package manager service that Robolectric does not have.
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addAllowedApplication(packageName: String) = builder.also { allowedApps += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder.also { disallowedApps += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        TunDevice(ReflectionHelpers.getField(builder, "mConfig"), this).also { TunDevice.current = it }.descriptor
}

/** config holds the session, the MTU and the address families; built the addresses, routes and apps. */
class TunDevice(val config: VpnConfig, val built: ShadowTunBuilder) {
    private val device = open()
    private val tun = open()
    val isClosed get() = !tun.isOpen

    init {
        device.connect(tun.localAddress)
        tun.connect(device.localAddress)
    }

    /** The SDK's end: reads and writes on its descriptor go through the tun channel. */
    val descriptor: ParcelFileDescriptor = object : ParcelFileDescriptor(null as ParcelFileDescriptor?) {
        private val fd = ReflectionHelpers.callInstanceMethod<FileDescriptor>(tun, "getFD")

        override fun getFileDescriptor() = fd

        override fun close() {
            // An empty datagram ends a blocked read, then both ends close.
            device.write(ByteBuffer.allocate(0))
            tun.close()
            device.close()
        }
    }

    fun write(packet: ByteArray) {
        device.write(ByteBuffer.wrap(packet))
    }

    /** The next packet that the SDK wrote, or null after the timeout. */
    fun read(timeoutMillis: Int = 5000): ByteArray? {
        device.socket().soTimeout = timeoutMillis
        val packet = java.net.DatagramPacket(ByteArray(65535), 65535)
        return try {
            device.socket().receive(packet)
            packet.data.copyOf(packet.length)
        } catch (e: java.net.SocketTimeoutException) {
            null
        }
    }

    private fun open() = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        .setOption(StandardSocketOptions.SO_RCVBUF, 1 shl 20)

    companion object {
        @Volatile
        var current: TunDevice? = null
    }
}
