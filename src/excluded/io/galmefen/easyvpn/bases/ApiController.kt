/*
 * Exposes the server list and SDK settings as suspend calls, each run through h.a, plus Deferred
 * variants that start the same call with async in the inherited coroutineScope.
 */
package io.galmefen.easyvpn.bases

import android.content.Context

import androidx.annotation.Keep

import io.galmefen.easyvpn.EasyVPN
import io.galmefen.easyvpn.api.models.SdkSettings
import io.galmefen.easyvpn.api.models.ServerSummary
import io.galmefen.easyvpn.c
import io.galmefen.easyvpn.h

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

@Keep
abstract class ApiController : VpnApiController() {

    // Falls back to an empty list when the request fails or returns nothing
    suspend fun getServerList(): List<ServerSummary> = h.a {
        runCatching {
            c.a().a()
        }.getOrNull() ?: emptyList()
    }

    fun getServerListAsync(): Deferred<List<ServerSummary>> = coroutineScope.async { getServerList() }

    suspend fun reloadSettings(context: Context): SdkSettings = h.a {
        // requireNotNull throws IllegalArgumentException when getSettings returns null, so callers
        // get an exception rather than a null SdkSettings.
        requireNotNull(EasyVPN.PRODUCT.getSettings(context))
    }

    fun reloadSettingsAsync(context: Context): Deferred<SdkSettings> = coroutineScope.async { reloadSettings(context) }
}
