/*
 * Holds app-wide VPN connection state and starts or stops the gateway service. connect passes the
 * stored connectionSettings to the service in an ACTION_CONNECT intent. disconnect calls the
 * running service instance directly. state and ipAddress are LiveData for observers, and the
 * status helpers are derived from state.
 */
package io.galmefen.easyvpn

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.galmefen.easyvpn.definitions.VpnClientState
import io.galmefen.easyvpn.models.ConnectionSettings
import io.galmefen.easyvpn.services.VpnGatewayService

object VpnGateway {
    /**
     * Looked up on each access. When the instance is null, disconnect does nothing but still
     * returns true.
     */
    private val service get() = VpnGatewayService.instance
    var connectionSettings: ConnectionSettings? = null
    val ipAddress = MutableLiveData<String?>(null)
    val state = MutableLiveData<VpnClientState>(VpnClientState.Disconnected())

    val isDisconnected get() = state.value is VpnClientState.Disconnected
    /**
     * Any state that is not Disconnected counts as running, not only Connected.
     */
    val isRunning get() = !isDisconnected
    val isConnected get() = state.value is VpnClientState.Connected

    fun connect(context: Context): Boolean {
        return try {
            // Throws when no settings were set; the catch turns that into false without starting
            // the service.
            val settings = requireNotNull(connectionSettings)
            context.startService(getIntent(context, VpnGatewayService.ACTION_CONNECT) {
                putExtra(VpnGatewayService.EXTRA_CONNECTION, settings)
            })
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun disconnect(): Boolean {
        return try {
            service?.shutdown(true)
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun getIntent(context: Context, action: String? = null, block: (Intent.() -> Unit)? = null): Intent {
        return Intent(context, VpnGatewayService::class.java).apply {
            this.action = action
            // Lets callers add extras to the intent before it is returned.
            block?.let { this.it() }
        }
    }
}
