/*
 * Runs a suspend block only once EasyVPN reports itself available, first retrying initialization
 * when an account id exists and no initialization is already under way.
 */
package io.galmefen.easyvpn.sdk

import io.galmefen.android.NSLog
import io.galmefen.android.GalmefenCore
import io.galmefen.android.extensions.appContext
import io.galmefen.easyvpn.EasyVPN

suspend fun <T> withEasyVpnReady(block: suspend () -> T): T {
    val accountId = GalmefenCore.instance.accountId
    if (accountId != null && !EasyVPN.isAvailable && !EasyVPN.isInitializing) {
        NSLog.w("SDK is not available, trying to re-initialize... " +
                "($accountId)")
        EasyVPN.Coroutines.doInitialize(appContext, accountId)
    }
    // Without an account id no retry is attempted, so an unavailable SDK throws here at once.
    if (!EasyVPN.isAvailable) {
        throw Error(
            "EasyVPN unavailable: settings not loaded. Try again or " +
            "use .isAvailable to verify if it is available."
        )
    }
    return block()
}
