package io.galmefen.easyvpn.definitions

import androidx.annotation.Keep
import io.galmefen.easyvpn.R

/**
 * Provides various states of VPN client connection.
 *
 * @property string A string ID that explains the meaning of the VPN client's current state.
 */
@Keep
sealed class VpnClientState(val string: Int) {
    /**
     * The client is ready to perform a connection but has not yet established an active connection.
     */
    @Keep
    class Ready : VpnClientState(R.string.state_ready)

    /**
     * Connecting to VPN server.
     */
    @Keep
    class Connecting : VpnClientState(R.string.state_connecting)

    /**
     * The VPN connection has been successfully established.
     */
    @Keep
    class Connected : VpnClientState(R.string.state_connected)

    /**
     * Disconnected from the VPN server.
     *
     * @property reason Reason for disconnection.
     * Example: if the VPN server stops working for some reason,
     * then it will be written here.
     *
     * @property error Information about the error if the disconnect is due to an error.
     */
    @Keep
    class Disconnected(val reason: String? = null, val error: Throwable? = null) : VpnClientState(
        R.string.state_disconnected
    )
}
