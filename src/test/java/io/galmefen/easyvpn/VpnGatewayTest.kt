/*
 * Tests the connection lifecycle through VpnManager, VpnGatewayService and the shared Gateway. It
 * covers reaching Ready, the VPN interface's configuration and split tunneling. It also covers a
 * refused permission, failures and the ways a session ends. setUp initializes EasyVPN for each
 * test, and tearDown destroys only the service stored in the field.
 */
package io.galmefen.easyvpn

import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import io.galmefen.easyvpn.TestHosts.connect
import io.galmefen.easyvpn.TestHosts.connectReady
import io.galmefen.easyvpn.TestHosts.gateway
import io.galmefen.easyvpn.TestHosts.idleUntil
import io.galmefen.easyvpn.definitions.TunnelingMode
import io.galmefen.easyvpn.definitions.VpnClientState
import io.galmefen.easyvpn.services.VpnGatewayService
import io.galmefen.easyvpn.stubs.Gateway
import io.galmefen.easyvpn.stubs.TunDevice
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnGatewayTest {
    private var service: VpnGatewayService? = null

    @Before
    fun setUp() = TestHosts.initialize()

    @After
    fun tearDown() {
        service?.onDestroy()
    }

    /**
     * Null unless the current state is Disconnected.
     */
    private val reason get() = (VpnGateway.state.value as? VpnClientState.Disconnected)?.reason

    @Test
    fun connectReachesReady() {
        val states = mutableListOf<Class<*>>()
        // observeForever delivers the current value first, which is why Disconnected leads the
        // list.
        VpnGateway.state.observeForever { states += it.javaClass }
        val service = connectReady().also { service = it }
        assertEquals(listOf(VpnClientState.Disconnected::class.java, VpnClientState.Connecting::class.java,
            VpnClientState.Connected::class.java, VpnClientState.Ready::class.java), states)
        assertEquals("127.0.0.9", VpnGateway.ipAddress.value)
        // Only the user, pass and auth keys of the latest handshake are compared.
        assertEquals(mapOf("user" to "user-1", "pass" to "secret", "auth" to "hash-1"), gateway.handshakes.last().filterKeys { it in setOf("user", "pass", "auth") })
        val tun = TunDevice.current!!
        // The country, then the session name in parentheses; with no session name only the
        // country, as the next test shows.
        assertEquals("DE (Work)", tun.config.session)
        assertEquals(listOf("10.1.1.1/32") to listOf("0.0.0.0/0", "::/0"), tun.built.addresses to tun.built.routes)
        assertTrue(tun.config.mtu == 1280 && tun.config.allowIPv4 && tun.config.allowIPv6 && tun.config.blocking)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Title" to "Content", shadowOf(notification).contentTitle to shadowOf(notification).contentText)
        assertEquals("Disconnect", notification.actions[0].title.toString())
    }

    @Test
    fun splitTunnellingIsApplied() {
        TestHosts.initialize(TestHosts.settings(sessionName = null))
        EasyVPN.addApp("com.example.browser")
        EasyVPN.setTunnelingMode(TunnelingMode.ONLY_ADDED_APPS)
        // The first service is destroyed at once; TunDevice.current still holds its interface for
        // the checks.
        connectReady().onDestroy()
        assertEquals(listOf("com.example.browser"), TunDevice.current!!.built.allowedApps)
        assertEquals("DE", TunDevice.current!!.config.session)
        EasyVPN.setTunnelingMode(TunnelingMode.ONLY_NOT_ADDED_APPS)
        service = connectReady()
        assertEquals(emptyList<String>() to listOf("com.example.browser"), TunDevice.current!!.built.run { allowedApps to disallowedApps })
    }

    @Test
    fun connectWithoutSettingsStartsNothing() {
        // With no stored settings and prepare returning null, so no dialog, connect returns false
        // and starts no service.
        VpnGateway.connectionSettings = null
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val manager = VpnManager(activity.get())
        activity.start().resume()
        assertFalse(manager.connect())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun refusedPermissionConnectsNothing() {
        assertNull(connect(answer = Activity.RESULT_CANCELED))
        assertTrue(VpnGateway.isDisconnected)
    }

    @Test
    fun unreachableBackendDisconnects() {
        // Stopped before connecting, so the service cannot fetch its settings; finally restarts it
        // for later tests.
        TestHosts.backend.stop()
        try {
            service = connect()
            idleUntil { reason == "Service settings unavailable" }
        } finally {
            TestHosts.backend.start()
        }
    }

    @Test
    fun disconnectEndsSession() {
        val service = connectReady().also { service = it }
        val tun = TunDevice.current!!
        shadowOf(service).lastForegroundNotification.actions[0].actionIntent.send()
        // Sending the action only records a service intent, which is handed here to the running
        // service as start id 2.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService, 0, 2)
        idleUntil { tun.isClosed }
        assertTrue(VpnGateway.isDisconnected)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun gatewayNotReadyReleasesTunnel() {
        service = connectReady()
        val tun = TunDevice.current!!
        // A false tunneling_ready from the Gateway must close the interface and clear the address.
        gateway.send("tunneling_ready", false)
        idleUntil { tun.isClosed }
        assertEquals("Gateway not ready", reason)
        assertNull(VpnGateway.ipAddress.value)
    }

    @Test
    fun failedRoomJoinResetsService() {
        // The Gateway has no room for "FR", so the join fails and the service stops itself.
        val service = connect("FR")!!.also { service = it }
        idleUntil { shadowOf(service).isStoppedBySelf }
        assertTrue(VpnGateway.isDisconnected)
    }

    @Test
    fun forcedDisconnectReleasesTunnel() {
        val service = connectReady().also { service = it }
        val tun = TunDevice.current!!
        gateway.disconnectClients()
        idleUntil { tun.isClosed }
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun reconnectSendsContractAndUserId() {
        val session = connectReady().also { service = it }.gatewaySession!!
        session.disconnect()
        idleUntil { !session.isConnected }
        val handshakes = gateway.handshakes.size
        session.connect()
        idleUntil { gateway.handshakes.size > handshakes }
        // The reconnect handshake must carry the userId and contract the session holds from its
        // first connection.
        assertEquals(session.userId to session.contract, gateway.handshakes.last().let { it["userID"] to it["contract"] })
    }

    @Test
    fun timerDisconnectsSessionThatDidNotComeBack() {
        // A Gateway of its own, so stopping it leaves the shared one running for other tests.
        val own = Gateway(TestHosts.credentials, mapOf("DE" to "127.0.0.9")).start()
        TestHosts.initialize(TestHosts.settings(tun = own.url))
        val session = connectReady().also { service = it }.gatewaySession!!
        own.stop()
        // The disconnect arms the timer, then clears the address.
        idleUntil { VpnGateway.ipAddress.value == null }
        assertTrue(session.socket.isActive)
        // Advances the main looper's clock by 60 seconds so the armed timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        idleUntil { !session.socket.isActive }
    }
}
