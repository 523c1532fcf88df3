/*
 * Client states: two singleton objects plus Disconnected, whose optional reason and error both
 * default to null.
 */
package io.galmefen.easyvpn.models

import androidx.annotation.Keep

@Keep
sealed class VpnClientState {
    @Keep
    object Connected : VpnClientState()

    @Keep
    object Connecting : VpnClientState()

    @Keep
    class Disconnected(val reason: String? = null, val error: Throwable? = null) : VpnClientState()
}
