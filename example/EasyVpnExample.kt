/*
 * Drives the SDK end to end under Robolectric from a JSON input file and prints each step. It
 * starts a local Gateway and points every account's tunneling URL at it. It then starts a Backend
 * that serves those settings and the server list, and points galmefen.api.url at it before
 * EasyVPN.initialize. After storing the tunneling mode and one app, it connects from an activity,
 * answers the permission dialog and starts VpnGatewayService itself. On Ready it fires the
 * notification's action to disconnect, waits for Disconnected, then stops both hosts.
 */
package io.galmefen.easyvpn.example

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.galmefen.easyvpn.EasyVPN
import io.galmefen.easyvpn.VpnGateway
import io.galmefen.easyvpn.VpnManager
import io.galmefen.easyvpn.api.models.SdkSettings
import io.galmefen.easyvpn.definitions.TunnelingMode
import io.galmefen.easyvpn.definitions.VpnClientState
import io.galmefen.easyvpn.models.ConnectionSettings
import io.galmefen.easyvpn.models.NotificationSettings
import io.galmefen.easyvpn.rest.models.Server
import io.galmefen.easyvpn.services.VpnGatewayService
import io.galmefen.easyvpn.stubs.Backend
import io.galmefen.easyvpn.stubs.Gateway
import io.galmefen.easyvpn.stubs.TunDevice
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does a calling app's part and the Android host's, under Robolectric, against the
 * backend and gateway stand-ins, with the input of example/input.json (-Dexample.input=FILE;
 * -Dexample.account and -Dexample.country override its account and country).
 */
@RunWith(RobolectricTestRunner::class)
class EasyVpnExample {
    private val gson = Gson()

    @Test
    fun run() {
        // Every later lookup assumes the file has the key it reads.
        val input = gson.fromJson(File(System.getProperty("example.input")).readText(), JsonObject::class.java)
        // The system property, when set, wins over the file's value; country works the same way.
        val account = System.getProperty("example.account") ?: input["account"].asString
        val country = System.getProperty("example.country") ?: input["country"].asString
        val settings: Map<String, SdkSettings> = gson.fromJson(input["settings"], object : TypeToken<Map<String, SdkSettings>>() {}.type)
        val servers: List<Server> = gson.fromJson(input["servers"], object : TypeToken<List<Server>>() {}.type)
        val rooms: Map<String, String> = gson.fromJson(input["rooms"], object : TypeToken<Map<String, String>>() {}.type)

        // Built with the credentials of the file's account even when -Dexample.account overrides
        // it; getValue throws if settings has no such key.
        val gateway = Gateway(settings.getValue(input["account"].asString).credentials, rooms).start()
        // The settings name the gateway's URL as credentials.tun.
        val served = settings.mapValues { (_, it) -> it.copy(credentials = it.credentials.copy(tunnelingUrl = gateway.url)) }
        val backend = Backend(served.toMutableMap(), servers).start()
        // Set before initialize, so the SDK's first request already goes to this Backend.
        System.setProperty("galmefen.api.url", backend.url)

        val app: Application = RuntimeEnvironment.getApplication()
        EasyVPN.initialize(app, account) { available -> println("initialize($account): available = $available") }
        idleUntil { EasyVPN.isReady }
        // runCatching turns a failure into its message, so a failing call is printed instead of
        // ending the run.
        println("servers: " + runCatching { runBlocking { EasyVPN.getServerList() } }.let { it.getOrNull() ?: it.exceptionOrNull()!!.message })
        println("session name: " + runCatching { runBlocking { EasyVPN.reloadSettings(app).sessionName } }.let { it.getOrNull() ?: it.exceptionOrNull()!!.message })

        // valueOf throws for a name that is not a TunnelingMode constant.
        EasyVPN.setTunnelingMode(TunnelingMode.valueOf(input["tunnelingMode"].asString))
        EasyVPN.addApp(input["app"].asString)
        println("tunneling mode: ${EasyVPN.tunnelingMode}, apps: ${EasyVPN.appList}")

        VpnGateway.state.observeForever { println("state: ${app.getString(it.string)}" + ((it as? VpnClientState.Disconnected)?.reason?.let { " ($it)" } ?: "")) }
        VpnGateway.ipAddress.observeForever { println("ip address: $it") }

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val vpnManager = VpnManager(activity.get())
        activity.start().resume()
        val notification = input["notification"].asJsonObject
        vpnManager.connect(ConnectionSettings(NotificationSettings(notification["title"].asString, notification["content"].asString), country))
        // Null when no dialog was started for a result; then nothing is answered and the run goes
        // on.
        shadowOf(activity.get()).nextStartedActivityForResult?.let {
            println("permission dialog: OK")
            shadowOf(activity.get()).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        // Android starts the service that VpnGateway asked for.
        val service = Robolectric.buildService(VpnGatewayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // Either outcome ends the wait; after 15 seconds it ends anyway, and the steps below see
        // whatever state holds.
        idleUntil { VpnGateway.state.value is VpnClientState.Ready || VpnGateway.state.value is VpnClientState.Disconnected }

        shadowOf(service).lastForegroundNotification?.let {
            println("notification: ${shadowOf(it).contentTitle} / ${shadowOf(it).contentText}, action: ${it.actions[0].title}")
            if (VpnGateway.state.value is VpnClientState.Ready) {
                TunDevice.current?.let { tun ->
                    println("VPN interface: ${tun.config.session}, allowed apps ${tun.built.allowedApps}, disallowed apps ${tun.built.disallowedApps}")
                }
                // Sending the PendingIntent only records a started service, so the next line hands
                // that intent to the running service as start id 2.
                it.actions[0].actionIntent.send()
                service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
            }
        }
        idleUntil { VpnGateway.isDisconnected }
        println("final state: ${app.getString(VpnGateway.state.value!!.string)}, service stopped: ${shadowOf(service).isStoppedBySelf}")
        // Nothing else ends the service here, so it is destroyed by hand before the hosts stop.
        service.onDestroy()
        gateway.stop()
        backend.stop()
    }

    /**
     * Checks the condition before each idle and returns silently after 15 seconds, unlike
     * TestHosts.idleUntil, which throws.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
