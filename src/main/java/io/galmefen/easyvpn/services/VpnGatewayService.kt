/*
 * Runs the Android VPN service: it connects to a gateway over a TunnelWebSocket and builds the
 * local tunnel interface once the gateway reports ready. A connect intent makes startConnection
 * reload SDK settings on the IO scope, open the socket with callback as its listener and go
 * foreground. The callback then builds the tunnel with establishTunnel when the gateway is ready,
 * and releases it when the gateway is not ready or the socket disconnects. Every state change goes
 * to the shared VpnGateway.state LiveData, and instance points to the running service.
 */
package io.galmefen.easyvpn.services

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import androidx.lifecycle.MutableLiveData
import io.galmefen.android.GalmefenCore
import io.galmefen.android.api.apiServiceHttpClient
import io.galmefen.android.extensions.closeQuietly
import io.galmefen.easyvpn.EasyVPN
import io.galmefen.easyvpn.VpnGateway
import io.galmefen.easyvpn.definitions.TunnelingMode
import io.galmefen.easyvpn.definitions.VpnClientState
import io.galmefen.easyvpn.models.ConnectionSettings
import io.galmefen.easyvpn.sdk.TunnelNotifications
import io.galmefen.easyvpn.sdk.TunnelRunner
import io.galmefen.easyvpn.sdk.TunnelWebSocket
import io.galmefen.easyvpn.sdk.addAllowedApps
import io.galmefen.easyvpn.sdk.addDisallowedApps
import io.galmefen.easyvpn.sdk.ioScope
import kotlinx.coroutines.launch

class VpnGatewayService: VpnService() {

    companion object {
        const val EXTRA_CONNECTION = "connection"
        const val ACTION_CONNECT = "connect"
        const val ACTION_DISCONNECT = "disconnect"

        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no service is alive.
         */
        var instance: VpnGatewayService? = null
            private set
        const val VPN_ADDRESS = "10.1.1.1"
    }

    private var tunnelDescriptor: ParcelFileDescriptor? = null
    private var tunnel: TunnelRunner? = null
    internal var gatewaySession: TunnelWebSocket? = null
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        instance = this
        GalmefenCore.instance.setVpnService(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Passes false because the service is already being destroyed, so stopSelf is not needed.
        shutdown(false)
        instance = null
        GalmefenCore.instance.setVpnService(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> intent?.let { startConnection(it) }
            ACTION_DISCONNECT -> shutdown(true)
        }
        // START_STICKY lets the system restart the service with a null intent, which matches
        // neither action and does nothing.
        return Service.START_STICKY
    }

    fun shutdown(stopService: Boolean, reason: String? = null, error: Exception? = null) {
        // Keeps an existing Disconnected state so its reason and error are not overwritten.
        if (!isDisconnected) {
            state.value = VpnClientState.Disconnected(reason, error)
        }
        // The tunnel itself is not closed here; releaseTunnel runs from the listener's
        // onDisconnected.
        gatewaySession?.disconnect()
        if (stopService) {
            stopSelf()
        }
    }

    private fun startConnection(intent: Intent) {
        val connectionSettings = intent.getParcelableExtra<ConnectionSettings>(EXTRA_CONNECTION)
        if (connectionSettings == null) {
            // Also releases any tunnel left over from an earlier connection.
            state.value = VpnClientState.Disconnected("Connection settings unavailable")
            releaseTunnel()
            return
        }
        state.value = VpnClientState.Connecting()
        ioScope.launch {
            runCatching {
                EasyVPN.reloadSettings(this@VpnGatewayService)
            }.onFailure {
                // Uses postValue because this runs on a background coroutine.
                state.postValue(VpnClientState.Disconnected("Service settings unavailable"))
                releaseTunnel()
            }.getOrNull()?.let { sdkSettings ->
                TunnelWebSocket(connectionSettings, sdkSettings).also {
                    // The listener is assigned before connect, so callbacks raised during connect
                    // reach callback.
                    it.listener = callback
                    it.connect()
                }.also {
                    // establishTunnel reads this field with requireNotNull.
                    gatewaySession = it
                }
                startForeground(1, TunnelNotifications.buildNotification(this@VpnGatewayService, connectionSettings.notificationSettings))
            }
        }
    }

    private fun establishTunnel() {
        val gatewaySession = requireNotNull(gatewaySession)
        // For example, country "Germany" with session name "Work" gives "Germany (Work)", and a
        // null session name gives just "Germany".
        val vpnTitle = gatewaySession.sdkSettings.sessionName?.let { sessionName ->
            "${gatewaySession.connectionSettings.country} ($sessionName)"
        } ?: gatewaySession.connectionSettings.country
        val builder = Builder()
            .addAddress(VPN_ADDRESS, 32)
            .addRoute("0.0.0.0", 0)
            .setSession(vpnTitle)

        when(EasyVPN.tunnelingMode) {
            TunnelingMode.ONLY_ADDED_APPS -> { builder.addAllowedApps(EasyVPN.apps()) }
            TunnelingMode.ONLY_NOT_ADDED_APPS -> { builder.addDisallowedApps(EasyVPN.apps()) }
            TunnelingMode.KILL_SWITCH -> {
                builder.allowFamily(OsConstants.AF_INET)
                builder.allowFamily(OsConstants.AF_INET6)
                // IPv6 is routed into the tunnel too, so it cannot bypass the VPN.
                builder.addRoute("::", 0)
                // 1280 is the minimum MTU that IPv6 allows.
                builder.setMtu(1280)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setMetered(false)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Null means the VPN follows the system default network.
                    setUnderlyingNetworks(null)
                }
            }
        }

        builder.setBlocking(true)

        // establish returns null if VPN permission is missing or revoked, and requireNotNull below
        // then throws into onReadyChanged's failure path.
        tunnelDescriptor = builder.establish()

        tunnel = TunnelRunner.create(
            trappedFileDescriptor = requireNotNull(tunnelDescriptor?.fileDescriptor),
            tunnelSession = gatewaySession,
        )

        // Reset the API client: cancel pending calls, evict pooled connections and close the cache
        ioScope.launch {
            apiServiceHttpClient.dispatcher.cancelAll()
            apiServiceHttpClient.connectionPool.evictAll()
            apiServiceHttpClient.cache?.close()
        }
    }

    /**
     * Any exception from stop or close becomes false, but no caller uses the result.
     */
    private fun releaseTunnel() = runCatching {
        tunnel?.stop()
        tunnelDescriptor?.closeQuietly()
    }.isSuccess

    private val callback = object : TunnelWebSocket.TunnelListener {
        // Stops the whole service.
        override fun onReset() { shutdown(true) }
        override fun onReadyChanged(ready: Boolean) {
            if (!ready) {
                state.value = VpnClientState.Disconnected("Gateway not ready")
                releaseTunnel()
            } else {
                runCatching {
                    establishTunnel()
                    // Ready is published only if establishTunnel returned without throwing.
                    state.value = VpnClientState.Ready()
                }.onFailure {
                    it.printStackTrace()
                    state.value = VpnClientState.Disconnected("VPN interface could not be started", it)
                    // The state is already Disconnected with the error, so the shutdown triggered
                    // by onReset keeps that reason.
                    onReset()
                }
            }
        }
        override fun onConnected() { state.value = VpnClientState.Connected() }
        override fun onDisconnected() {
            releaseTunnel()
            // Passing true also removes the notification posted by startForeground.
            stopForeground(true)
        }
    }

    /**
     * Backed by VpnGateway, so observers can follow the state without holding a reference to the
     * service.
     */
    val state: MutableLiveData<VpnClientState> get() = VpnGateway.state

    val isDisconnected: Boolean get() = VpnGateway.isDisconnected
}
