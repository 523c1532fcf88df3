/*
 * Tests the EasyVPN entry points against the shared hosts of TestHosts. It covers how initialize
 * answers its listeners, skips a secondary process and handles an unknown account. It also covers
 * what reloadSettings and getServerList return in their suspend and callback forms, and how the
 * tunneling mode and app list persist. Each test resets or initializes through TestHosts first,
 * because EasyVPN is an object whose state outlives one test.
 */
package io.galmefen.easyvpn

import android.app.ActivityManager
import android.content.SharedPreferences
import android.os.Process
import io.galmefen.easyvpn.TestHosts.ACCOUNT
import io.galmefen.easyvpn.TestHosts.idleUntil
import io.galmefen.easyvpn.api.models.SdkSettings
import io.galmefen.easyvpn.definitions.TunnelingMode
import io.galmefen.easyvpn.rest.models.Server
import io.galmefen.easyvpn.rest.requests.ResultCallback
import io.galmefen.peer.PeerSdk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EasyVpnTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Collects what a ResultCallback form hands back, running the main looper until it comes. */
    private fun <T> callback(call: (ResultCallback<T>) -> Unit): Result<T> {
        var outcome: Result<T>? = null
        call(object : ResultCallback<T> {
            override fun onResult(result: T) {
                outcome = Result.success(result)
            }

            override fun onError(error: Throwable) {
                outcome = Result.failure(error)
            }
        })
        // Throws "timed out" if neither callback runs within the default 10 seconds, so the !!
        // below only sees a set value.
        idleUntil { outcome != null }
        return outcome!!
    }

    @Test
    fun initializeAnswersQueuedListeners() {
        TestHosts.reset()
        val answers = mutableListOf<Boolean>()
        // Both calls come before the SDK is ready, so both listeners are queued and answered once
        // it is.
        EasyVPN.initialize(app, ACCOUNT) { answers += it }
        EasyVPN.initialize(app, ACCOUNT) { answers += it }
        assertTrue(EasyVPN.isInitializing)
        idleUntil { EasyVPN.isReady }
        // No looper run follows, so this listener must be answered at once when the SDK is already
        // ready; that gives the third true.
        EasyVPN.wait { answers += it }
        assertEquals(listOf(true, true, true), answers)
        assertTrue(EasyVPN.isAvailable)
        assertEquals("EASY_VPN_SDK_${EasyVPN.version}", PeerSdk.tag)
    }

    @Test
    fun otherProcessIsSkipped() {
        TestHosts.reset()
        // A process named with a suffix after the package, but with the test's own pid, makes this
        // look like a secondary process, where initialize does nothing.
        val info = ActivityManager.RunningAppProcessInfo("${app.packageName}:remote", Process.myPid(), null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
        EasyVPN.initialize(app, ACCOUNT)
        assertFalse(EasyVPN.isInitialized)
    }

    @Test
    fun unknownAccountLeavesSdkUnavailable() {
        TestHosts.reset()
        // The Backend holds settings only for ACCOUNT, so this account gets none: the SDK ends up
        // ready but not available.
        runBlocking { EasyVPN.Coroutines.initialize(app, "unknown-account") }
        assertTrue(EasyVPN.isReady && !EasyVPN.isAvailable)
        // The suspend form throws an Error, while the callback form below reports the failure
        // through onError.
        assertThrows(Error::class.java) { runBlocking { EasyVPN.reloadSettings(app) } }
        assertTrue(callback<SdkSettings> { EasyVPN.reloadSettings(app, it) }.isFailure)
    }

    @Test
    fun reloadSettingsReturnsAccountSettings() {
        TestHosts.initialize(TestHosts.settings("Home"))
        val settings = runBlocking { EasyVPN.reloadSettings(app) }
        assertEquals("Home" to "user-1", settings.sessionName to settings.credentials.username)
        assertEquals(TestHosts.gateway.url, settings.credentials.tunnelingUrl)
        assertEquals(settings, callback<SdkSettings> { EasyVPN.reloadSettings(app, it) }.getOrThrow())
    }

    @Test
    fun serverListComesFromBackend() {
        TestHosts.initialize()
        assertEquals(TestHosts.servers, runBlocking { EasyVPN.getServerList() })
        assertEquals(TestHosts.servers, callback<List<Server?>> { EasyVPN.getServerList(it) }.getOrThrow())
    }

    @Test
    fun failingServerListIsEmpty() {
        TestHosts.initialize()
        // The finally block restarts it, so later tests that share this Backend still reach it.
        TestHosts.backend.stop()
        try {
            // A failed request yields an empty list instead of an exception.
            assertEquals(emptyList<Server>(), runBlocking { EasyVPN.getServerList() })
        } finally {
            TestHosts.backend.start()
        }
    }

    @Test
    fun splitTunnellingIsKept() {
        TestHosts.initialize()
        // Clears apps left by earlier tests, since EasyVPN keeps its preferences between tests.
        EasyVPN.removeApps(EasyVPN.appList)
        EasyVPN.setTunnelingMode(TunnelingMode.ONLY_NOT_ADDED_APPS)
        EasyVPN.addApps(listOf("a.app", "b.app", "c.app"))
        EasyVPN.removeApp("a.app")
        EasyVPN.removeApps(listOf("b.app"))
        assertEquals(TunnelingMode.ONLY_NOT_ADDED_APPS to setOf("c.app"), EasyVPN.tunnelingMode to EasyVPN.appList)
        // The SDK keeps the preferences of the first context it read them with.
        val preferences = ReflectionHelpers.getField<Lazy<SharedPreferences>>(EasyVPN, "preferences\$delegate").value
        // An unknown stored name; commit writes it before the getter reads it, and the getter
        // falls back to KILL_SWITCH.
        preferences.edit().putString("tunneling_mode", "SPLIT").commit()
        assertEquals(TunnelingMode.KILL_SWITCH, EasyVPN.tunnelingMode)
    }
}
