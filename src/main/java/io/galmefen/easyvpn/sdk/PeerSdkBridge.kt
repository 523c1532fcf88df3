/*
 * Enables PeerSdk for a given context, passing a label that embeds the current EasyVPN version
 * string.
 */
package io.galmefen.easyvpn.sdk

import android.content.Context
import io.galmefen.easyvpn.EasyVPN
import io.galmefen.peer.PeerSdk

object PeerSdkBridge {

   private fun enablePeerSdk(context: Context) {
       PeerSdk.enable(context, "EASY_VPN_SDK_${EasyVPN.version}")
   }

   internal fun enableSdk(context: Context) {
      enablePeerSdk(context)
   }

}
