/*
 * Shared fixtures for the Robolectric tests: one account, its credentials, a lazily started
 * Gateway and Backend, and a settings builder. Helpers reset or initialize EasyVPN, run the
 * connect flow as an activity and Android would, and idle the main looper until a condition holds.
 * reset reaches EasyVPN's private fields by name, so renaming initialized, isReady or listeners
 * breaks it.
 */
package io.galmefen.easyvpn

import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import io.galmefen.easyvpn.api.models.Credentials
import io.galmefen.easyvpn.api.models.SdkSettings
import io.galmefen.easyvpn.definitions.VpnClientState
import io.galmefen.easyvpn.models.ConnectionSettings
import io.galmefen.easyvpn.models.NotificationSettings
import io.galmefen.easyvpn.rest.models.Server
import io.galmefen.easyvpn.services.VpnGatewayService
import io.galmefen.easyvpn.stubs.Backend
import io.galmefen.easyvpn.stubs.Gateway
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** One backend and one gateway stand-in for the whole run: the SDK keeps the backend's URL once it has used it. */
object TestHosts {
    const val ACCOUNT = "account-1"
    val credentials = Credentials("http://127.0.0.1/conn", "secret", "hash-1", "", "user-1")
    /**
     * Only "DE" has a room, mapped to the address VpnGatewayTest expects as the client's IP; "FR"
     * has none.
     */
    val gateway by lazy { Gateway(credentials, mapOf("DE" to "127.0.0.9")).start() }
    val servers = listOf(Server(0.5f, 10, 30, "DE"), Server(country = "PL"))
    val backend by lazy {
        // The API URL property is set the first time backend is touched.
        Backend(mutableMapOf(), servers).start().also { System.setProperty("galmefen.api.url", it.url) }
    }

    /**
     * Evaluating the default tun starts the gateway if it is not running yet.
     */
    fun settings(sessionName: String? = "Work", tun: String = gateway.url) =
        SdkSettings(ACCOUNT, "none", credentials.copy(tunnelingUrl = tun), "vpn", "product-1", sessionName, "active")

    /** Forgets the SDK's initialization, as a new process would. */
    fun reset(settings: SdkSettings = settings()) {
        // Puts this account's settings on the shared Backend before each test.
        backend.settings[ACCOUNT] = settings
        // Clears the fields that make initialize skip or answer at once, so the next initialize
        // runs in full.
        ReflectionHelpers.getField<AtomicBoolean>(EasyVPN, "initialized").set(false)
        ReflectionHelpers.setField(EasyVPN, "isReady", false)
        ReflectionHelpers.getField<MutableList<*>>(EasyVPN, "listeners").clear()
    }

    fun initialize(settings: SdkSettings = settings()) {
        reset(settings)
        EasyVPN.initialize(RuntimeEnvironment.getApplication(), ACCOUNT)
        idleUntil { EasyVPN.isReady }
    }

    /** Connects from an activity, answers the permission dialog, and starts the service as Android would. */
    fun connect(country: String = "DE", answer: Int = Activity.RESULT_OK): VpnGatewayService? {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val manager = VpnManager(activity.get())
        activity.start().resume()
        // check throws if connect returns false.
        check(manager.connect(ConnectionSettings(NotificationSettings("Title", "Content"), country)))
        val dialog = shadowOf(activity.get()).nextStartedActivityForResult
        shadowOf(activity.get()).receiveResult(dialog.intent, answer, null)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return null
        return Robolectric.buildService(VpnGatewayService::class.java, intent).create().startCommand(0, 1).get()
    }

    fun connectReady(country: String = "DE"): VpnGatewayService =
        connect(country)!!.also { idleUntil { VpnGateway.state.value is VpnClientState.Ready } }

    /** Runs the main looper until the condition holds. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
