// Stand-in for the maker's core library: an OkHttpClient whose sockets bypass the VPN.
package io.galmefen.android.okhttp

import io.galmefen.android.GalmefenCore
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory
import okhttp3.OkHttpClient

object OkHttpFactory {
    /** Each socket is protected through the running VPN service, so it stays outside the tunnel. */
    val bypass: OkHttpClient by lazy { OkHttpClient.Builder().socketFactory(BypassSocketFactory).build() }
}

private object BypassSocketFactory : SocketFactory() {
    override fun createSocket(): Socket = Socket().also { GalmefenCore.instance.vpnService?.protect(it) }

    override fun createSocket(host: String, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        createSocket().apply { bind(InetSocketAddress(localHost, localPort)); connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        createSocket().apply { bind(InetSocketAddress(localAddress, localPort)); connect(InetSocketAddress(address, port)) }
}
