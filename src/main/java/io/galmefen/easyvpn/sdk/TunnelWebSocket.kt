/*
 * Runs the tunnel's socket session with the gateway: credentials go into the connection query at
 * construction, then server events supply a contract, a user id, readiness and an IP address, each
 * updating fields or the shared VpnGateway.ipAddress LiveData. Every listener callback and
 * LiveData write is posted to the main looper. One 60-second main-thread timer is armed on
 * unexpected disconnects or a not-ready tunnel and cancelled by connect, readiness or a forced
 * disconnect; if it fires while still offline it disconnects.
 */
package io.galmefen.easyvpn.sdk

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import io.galmefen.easyvpn.api.models.SdkSettings as EasyVpnSdkSettingsResponse
import io.galmefen.easyvpn.VpnGateway
import io.galmefen.easyvpn.models.ConnectionSettings
import io.socket.client.Socket
import java.util.Locale

internal class TunnelWebSocket(
   val connectionSettings: ConnectionSettings,
   val sdkSettings: EasyVpnSdkSettingsResponse
) : EasyVpnWebSocket("Gateway", sdkSettings.credentials.tunnelingUrl) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Credentials are placed in the query here, so they are already in the map when connect first
     * runs.
     */
    init {
        query.also { query ->
            sdkSettings.credentials.also {
                query["auth"] = it.tunnelingHash
                query["pass"] = it.password
                query["user"] = it.username
            }
        }
    }

    var contract: String? = null
        private set

    /**
     * Set only from the tunneling_ready event and reset to false on every disconnect.
     */
    var isReady: Boolean = false
        private set

    var listener: TunnelListener? = null

    var userId: String? = null
        private set

    val ipAddressData: MutableLiveData<String?>
        get() = VpnGateway.ipAddress

    /**
     * Locale.ROOT keeps "de" becoming "DE" whatever casing rules the device locale has.
     */
    private val countryCode
        get() = connectionSettings.country.toUpperCase(Locale.ROOT)

    private val reconnectTask = Runnable {
        // Runs on main thread
        reconnectTimerFired()
    }

    /**
     * An open socket is not reopened; only the tunnel request for the current country is sent
     * again. Either way a pending timer is dropped first.
     */
    override fun connect() {
        cancelReconnect()
        if (!isConnected) {
            super.connect()
        } else {
            socket.emit("tunneling_request", countryCode)
        }
    }

    override fun onConnect(vararg args: Any) {
        super.onConnect(*args)
        mainHandler.post {
            notifyConnected()
        }
    }

    override fun onDisconnect(vararg args: Any) {
        super.onDisconnect(*args)

        // Handle disconnects for "io client disconnect" or "io server disconnect" for forced disconnect
        val reason = args[0] as? String
        // Only these two reasons count as intentional; any other, such as a ping timeout, arms the
        // 60-second timer instead of reporting a disconnect.
        if (reason == "io client disconnect" || reason == "io server disconnect") {
            handleForcedDisconnect()
        } else {
            scheduleReconnect()
        }

        // Readiness and the published address are cleared whatever the reason.
        isReady = false
        clearAddressAsync()
    }

    /**
     * room_list and user_channel_conf handlers only log.
     */
    override fun onPrepareSocket(socket: Socket) {
        socket.onTry(
            "connection_address",
            ::onConnectionAddress
        )
        socket.onTry(
            "connect_to_room_failed",
            ::onConnectToRoomFailed
        )
        socket.onTry(
            "contract",
            ::onTunnelContract
        )
        socket.onTry(
            "tunneling_ready",
            ::onTunnelReady
        )
        socket.onTry(
            "tunnel_ready_for_send_data",
            ::onTunnelReadyForSendData
        )
        socket.onTry(
            "room_list",
            ::onTunnelRoomList
        )
        socket.onTry(
            "user_channel_conf",
            ::onUserChannelConfig
        )
        socket.onTry(
            "user_id",
            ::onUserId
        )
    }

    override fun onReconnectFailed(vararg args: Any) {
        super.onReconnectFailed(*args)
        mainHandler.post {
            notifyReset()
        }
    }

    private fun onConnectionAddress(vararg args: Any) {
        val ip = args[0] as? String
        logger.d("onConnectionAddress (ip = $ip)")
        mainHandler.post {
            publishIpAddress(ip)
        }
    }

    private fun onConnectToRoomFailed(vararg args: Any) {
        logger.d("onConnectToRoomFailed")
        mainHandler.post {
            notifyReconnecting()
        }
    }

    private fun handleForcedDisconnect() {
        cancelReconnect()

        mainHandler.post {
            notifyDisconnected()
        }
    }

    /**
     * The payload must be a String; it replaces any earlier contract in query.
     */
    private fun onTunnelContract(vararg args: Any) {
        logger.d("onTunnelContract")
        val contract = args[0] as String
        this.contract = contract
        query["contract"] = contract
        updateQuery()
    }

    private fun onTunnelReady(vararg args: Any) {
        // A missing or non-Boolean payload counts as not ready.
        val isReady = args[0] as? Boolean ?: false
        logger.d("onTunnelReady (ready = $isReady)")
        this.isReady = isReady
        // A tunnel reporting not ready gets the same 60-second grace as a dropped socket, and its
        // old address is cleared at once.
        if (!isReady) {
            scheduleReconnect()
            clearAddressAsync()
        } else {
            cancelReconnect()
        }
        mainHandler.post {
            notifyReadyChanged(isReady)
        }
    }

    /**
     * The server signals it can take data, and the client answers by requesting a tunnel for the
     * configured country.
     */
    private fun onTunnelReadyForSendData(vararg args: Any) {
        logger.d("onTunnelReadyForSendData")
        socket.emit("tunneling_request", countryCode)
    }

    private fun onTunnelRoomList(vararg args: Any) {
        logger.d("onTunnelRoomList")
    }

    private fun onUserChannelConfig(vararg args: Any) {
        logger.d("onUserChannelConfig")
    }

    /**
     * Stored under the query key "userID", replacing any earlier value.
     */
    private fun onUserId(vararg args: Any) {
        logger.d("onUserId")
        val userId = args[0] as String
        this.userId = userId
        query["userID"] = userId
        updateQuery()
    }

    private fun clearAddressAsync() {
        // Value has to be set on main thread
        mainHandler.post {
            clearIpAddress()
        }
    }

    private fun cancelReconnect() {
        mainHandler.removeCallbacks(reconnectTask)
    }

    /**
     * Cancelling first keeps at most one timer pending, so repeated triggers restart the 60-second
     * window rather than stacking.
     */
    private fun scheduleReconnect() {
        cancelReconnect()
        mainHandler.postDelayed(reconnectTask, RECONNECT_DELAY_MILLIS)
    }

    private fun clearIpAddress() {
        // Runs on main thread
        ipAddressData.value = null
    }

    private fun publishIpAddress(ip: String?) {
        // Runs on main thread
        ipAddressData.value = ip
    }

    private fun notifyReadyChanged(isReady: Boolean) {
        // Runs on main thread
        listener?.onReadyChanged(isReady)
    }

    private fun notifyConnected() {
        // Runs on main thread
        listener?.onConnected()
    }

    /**
     * A failed room join reaches the listener as onReset, the same callback used after
     * reconnection gives up.
     */
    private fun notifyReconnecting() {
        // Runs on main thread
        listener?.onReset()
    }

    private fun notifyReset() {
        // Runs on main thread
        listener?.onReset()
    }

    private fun notifyDisconnected() {
        // Runs on main thread
        listener?.onDisconnected()
    }

    /**
     * Runs on the main thread 60 seconds after being armed; a socket that has reconnected by then
     * carries on, otherwise the session is ended.
     */
    private fun reconnectTimerFired() {
        logger.d("Timer triggered (isConnected = $isConnected)")
        if (isConnected) {
            // If we are, discard timer
            return
        } else {
            // If we are not, disconnect
            disconnect()
        }
    }

    interface TunnelListener {
        fun onConnected()
        fun onReadyChanged(isReady: Boolean)
        fun onReset()
        fun onDisconnected()
    }

    companion object {
        private const val RECONNECT_DELAY_MILLIS = 60_000L
    }
}
