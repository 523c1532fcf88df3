/*
 * Runs a one-time start-up of the SDK, in the main process only, and tells callers when it has
 * finished. The first caller of either entry point claims the initialized flag and runs
 * doInitialize. That asks GalmefenCore to initialize the product, enables the peer bridge, loads
 * settings on IO when the product is available, then calls onSdkInitialized. Later callers are
 * kept in the listener list through wait until isReady flips; after that, wait answers at once
 * with isAvailable.
 */
package io.galmefen.easyvpn

import android.content.Context
import androidx.annotation.Keep
import io.galmefen.android.GalmefenCore
import io.galmefen.android.definitions.Products
import io.galmefen.android.extensions.appContext
import io.galmefen.android.extensions.getCurrentProcess
import io.galmefen.android.extensions.isMain
import io.galmefen.easyvpn.sdk.mainScope
import io.galmefen.easyvpn.sdk.EasyVpnClient
import io.galmefen.easyvpn.sdk.PeerSdkBridge
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@Keep
object EasyVPN : EasyVpnClient() {
    fun onSdkInitialized() {
        // isReady is set before notifying so that isAvailable, read for each listener, no longer
        // reports the initializing state. Both happen under the lock that wait takes, so a listener
        // queued from another thread is either in the copy or called by wait itself.
        synchronized(this) {
            isReady = true
            listeners.toList()
        }.forEach { it(isAvailable) }
    }

    @JvmStatic
    val version: String
        get() = "2.0.1"

    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun initialize(context: Context, accountId: String, listener: ((Boolean) -> Unit)? = null) {
        val current = context.getCurrentProcess()

        if (current != null && !current.isMain(context)) {
            // skip initialization for any process other than main
            return
        }

        // Only the first caller wins the flag. A repeat call just registers its listener, so it
        // gets the result of the one running initialization instead of starting another.
        if (!initialized.compareAndSet(false, true)) {
            if (listener != null) {
                wait(listener)
            }

            return
        }

        if (listener != null) {
            wait(listener)
        }

        mainScope.launch {
            Coroutines.doInitialize(context, accountId)
        }
    }

    @JvmStatic
    @Synchronized
    fun wait(listener: (Boolean) -> Unit) {
        // Once ready, the listener runs immediately on the calling thread with the current
        // availability. Before that it is stored and later called by onSdkInitialized.
        if (isReady) {
            listener(isAvailable)
            return
        }

        listeners.add(listener)
    }

    @Keep
    object Coroutines {
        /**
         * Turns the callback wait into a suspend call that resumes when ready is reported,
         * ignoring the availability value.
         */
        private suspend fun wait() {
            return suspendCancellableCoroutine {
                EasyVPN.wait { _ -> it.resume(Unit) }
            }
        }

        /**
         * Ready is signalled both when the product is unavailable and after the settings load,
         * even if that load throws, so waiters are released in either case.
         */
        internal suspend fun doInitialize(context: Context, accountId: String) = GalmefenCore(context).run {
            initialize(context, accountId, Products.EASYVPN()) { available ->
                PeerSdkBridge.enableSdk(context)

                if (!available) {
                    onSdkInitialized()
                    return@initialize
                }

                try {
                    // Settings are loaded off the main thread. A failure is only logged, and
                    // start-up still completes.
                    withContext(Dispatchers.IO) {
                        GalmefenCore.instance.getSettings(context, Products.EASYVPN())
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                onSdkInitialized()
            }
        }

        suspend fun initialize(context: Context, accountId: String) {
            val current = context.getCurrentProcess()

            if (current != null && !current.isMain(context)) {
                // skip initialization for any process other than main
                return
            }

            // Uses the same flag as the callback initialize, so neither entry point can start a
            // second run. A caller that loses the flag suspends until ready.
            if (!initialized.compareAndSet(false, true)) {
                wait()
                return
            }

            doInitialize(context, accountId)
        }
    }

    @JvmStatic
    val isInitialized: Boolean
        get() = initialized.get()

    @JvmStatic
    val isInitializing: Boolean
        get() = !isReady && isInitialized

    @JvmStatic
    var isReady = false
        private set

    @JvmStatic
    val isAvailable: Boolean
        get() = try {
            when {
                !isInitialized -> throw Exception("EasyVPN has not been initialized. Did you forget to call .initialize()?")
                isInitializing -> throw Exception("EasyVPN is not ready yet. It is being initialized.")
            }

            val settings = GalmefenCore.instance.getSettingsFromCache(appContext, Products.EASYVPN())
            val available = GalmefenCore.instance.isAvailable(Products.EASYVPN())

            settings != null && available
        } catch (e: Throwable) {
            false
        }

    private val initialized = AtomicBoolean(false)
    /**
     * Guarded by the EasyVPN monitor; wait adds entries and onSdkInitialized copies them.
     */
    private val listeners = arrayListOf<(Boolean) -> Unit>()
}
