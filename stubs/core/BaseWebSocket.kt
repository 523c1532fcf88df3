// Stand-in for the maker's core library: its Socket.IO client base, on io.socket:socket.io-client.
package io.galmefen.android.bases

import io.galmefen.android.logger.SdkLogger
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import okhttp3.OkHttpClient

abstract class BaseWebSocket(tag: String, private val url: String) {
    abstract val okHttpClient: OkHttpClient
    val logger = SdkLogger(tag)

    /** Sent in the handshake; updateQuery() makes later reconnects send its new values. */
    val query = linkedMapOf<String, String>()
    private val options = IO.Options().apply { forceNew = true }
    lateinit var socket: Socket
        private set
    val isConnected: Boolean get() = ::socket.isInitialized && socket.connected()

    open fun connect() {
        if (!::socket.isInitialized) {
            updateQuery()
            options.callFactory = okHttpClient
            options.webSocketFactory = okHttpClient
            socket = IO.socket(url, options)
            socket.on(Socket.EVENT_CONNECT) { onConnect(*it) }
            socket.on(Socket.EVENT_DISCONNECT) { onDisconnect(*it) }
            socket.io().on(Manager.EVENT_RECONNECT_FAILED) { onReconnectFailed(*it) }
            onPrepareSocket(socket)
        }
        socket.connect()
    }

    fun disconnect() {
        if (::socket.isInitialized) socket.disconnect()
    }

    fun updateQuery() {
        // The manager hands these options to each new engine, so the next handshake sends them.
        options.query = query.entries.joinToString("&") { (key, value) ->
            "${java.net.URLEncoder.encode(key, "UTF-8")}=${java.net.URLEncoder.encode(value, "UTF-8")}"
        }
    }

    open fun onConnect(vararg args: Any) {
        logger.d("onConnect")
    }

    open fun onDisconnect(vararg args: Any) {
        logger.d("onDisconnect (${args.firstOrNull()})")
    }

    open fun onReconnectFailed(vararg args: Any) {
        logger.d("onReconnectFailed")
    }

    open fun onPrepareSocket(socket: Socket) {}

    /** Registers a handler whose exception is logged, not thrown. */
    fun Socket.onTry(event: String, handler: (Array<out Any>) -> Unit): Emitter = on(event) { args ->
        try {
            handler(args)
        } catch (e: Throwable) {
            logger.d("Handler of $event failed", e)
        }
    }
}
