package io.galmefen.easyvpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import io.galmefen.easyvpn.models.ConnectionSettings

/**
 * Provides easy-to-use VPN connection and disconnection functionality.
 *
 * Example of use:
 * ```kotlin
 * class MainActivity : AppCompatActivity {
 *     private val vpnManager = VpnManager(this)
 *     private val viewModel: MainViewModel = by viewModels()
 *
 *     override fun onCreate(savedInstanceState: Bundle?) {
 *         super.onCreate(savedInstanceState)
 *         setContentView(R.layout.main_activity)
 *         connectButton.setOnClickListener {
 *             vpnManager.connect(viewModel.connectionSettings)
 *         }
 *         disconnectButton.setOnClickListener {
 *             vpnManager.disconnect()
 *         }
 *     }
 * }
 * ```
 *
 * @property caller The Fragment or Activity from which the VPN permission dialog will be requested.
 *                  Must implement [ActivityResultCaller].
 */
class VpnManager(private val caller: ActivityResultCaller) {
    /**
     * [ActivityResultLauncher] for obtaining VPN permission from the user.
     */
    private val launcher: ActivityResultLauncher<Intent> = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onVpnServiceResult(result)
    }

    /**
     * Context of the caller, or `null` if it is neither a [Context] nor a [Fragment].
     */
    private val context: Context?
        get() = when (caller) {
            is Context -> caller
            is Fragment -> caller.context
            else -> null
        }

    /**
     * Called after the user has made a decision to give permission to the VPN service.
     * If access is granted, then the connection to the VPN server is established.
     *
     * @param result The result of the user's action in the permission dialog.
     */
    private fun onVpnServiceResult(result: ActivityResult) {
        // If the user denies or dismisses the dialog, nothing connects and the caller gets no
        // notice.
        if (result.resultCode == Activity.RESULT_OK) {
            connectVpn()
        }
    }

    /**
     * Establishes a connection to the VPN server.
     *
     * @return `true` if the connection parameters are set correctly and `false` otherwise.
     */
    private fun connectVpn(): Boolean {
        // The context is read again on every call, since a Fragment that is not attached returns
        // null.
        val context = context ?: return false
        return VpnGateway.connect(context)
    }

    /**
     * Establishes a connection to the VPN server.
     *
     * **IMPORTANT:** The permission to use VPN request will appear
     * only the first time [connect] is called (unless the "Forget" button was pressed).
     *
     * @param connectionSettings Parameters for setting up the notification
     * and selecting a VPN server country to connect to. If it doesn't matter
     * which server to connect to or if it is already set, then this parameter can be omitted.
     *
     * @return `true` if the permission dialog was launched or the connection parameters
     * are set correctly, and `false` otherwise.
     */
    fun connect(
        connectionSettings: ConnectionSettings? = null,
    ): Boolean {
        // Settings are stored before the permission check, so they also apply when the connection
        // starts later from the dialog callback.
        if (connectionSettings != null) {
            VpnGateway.connectionSettings = connectionSettings
        }

        // VpnService.prepare returns null once the user has already granted VPN permission, and an
        // Intent for the system dialog otherwise. If there is no context, this returns false after
        // any new settings have already been stored.
        val intent = VpnService.prepare(context ?: return false)
        return if (intent != null) {
            // Returning true here only means the dialog was shown; the connection starts
            // asynchronously in onVpnServiceResult.
            launcher.launch(intent)
            true
        } else {
            connectVpn()
        }
    }

    /**
     * Disconnects from the VPN.
     *
     * @return `true` if the connection is actually disconnected and `false` otherwise
     * (for example, if the connection was not previously established).
     */
    fun disconnect(): Boolean {
        return VpnGateway.disconnect()
    }
}
