package io.galmefen.easyvpn.sdk

import android.content.Context
import io.galmefen.android.GalmefenCore
import io.galmefen.easyvpn.api.models.SdkSettings as EasyVpnSdkSettingsResponse
import io.galmefen.android.definitions.Products
import io.galmefen.easyvpn.rest.models.Server
import io.galmefen.easyvpn.rest.requests.ResultCallback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The callback overloads launch in coroutineScope with a handler that passes uncaught exceptions
 * to onError, including a null settings response hitting the non-null assertion.
 */
public abstract class EasyVpnClient : TunnelSettings() {

    /**
     * Reloads the settings and returns the result.
     *
     * @param context Context needed for sending request
     * @return [EasyVpnSdkSettingsResponse] settings
     */
    public suspend fun reloadSettings(context: Context): EasyVpnSdkSettingsResponse =
        withEasyVpnReady {
            (GalmefenCore.instance.getSettings(context, Products.EASYVPN())?.settings as EasyVpnSdkSettingsResponse?)!!
        }

    /**
     * Asynchronously reloads the settings and returns the result
     *
     * @param context Context needed for sending request
     * @param callback callback to pass results to
     * @return [Job]
     */
    public fun reloadSettings(context: Context, callback: ResultCallback<EasyVpnSdkSettingsResponse>): Job =
        coroutineScope.launch(SettingsErrorHandler(callback = callback)) { callback.onResult(reloadSettings(context)) }

    /**
     * Returns the list of servers, or an empty list if loading fails.
     *
     * @return List<Server?>
     */
    public suspend fun getServerList(): List<Server?> = withEasyVpnReady {
        // Any server API failure becomes an empty list, so callers cannot tell an error from no
        // servers, and ServerListErrorHandler never sees it.
        try {
            // The request always runs on the IO dispatcher, whatever dispatcher the caller uses.
            withContext(Dispatchers.IO) { serverApi.getServers() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * Asynchronously returns the list of servers and passes results to callback.
     *
     * @param callback callback to pass results to
     * @return [Job]
     */
    public fun getServerList(callback: ResultCallback<List<Server?>>): Job =
        coroutineScope.launch(ServerListErrorHandler(callback = callback)) { callback.onResult(getServerList()) }
}
