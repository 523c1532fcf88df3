package io.galmefen.easyvpn.definitions

import androidx.annotation.Keep

/**
 * VPN and proxy server connection modes.
 */
@Keep
enum class TunnelingMode(val mode: String) {
    /**
     * Connect all device applications to the VPN server or disconnect them.
     * No exceptions.
     */
    KILL_SWITCH("KILL_SWITCH"),

    /**
     * VPN connection is established only for the specified applications on the device.
     * All others are not proxied.
     */
    ONLY_ADDED_APPS("ONLY_ADDED_APPS"),

    /**
     * Connects all device applications to the VPN server except the specified ones.
     */
    ONLY_NOT_ADDED_APPS("ONLY_NOT_ADDED_APPS")
}
