/*
 * Coroutine exception handler that reloadSettings(context, callback) adds to its launch, so a
 * failure reaches the callback's onError instead of onResult. One such failure is the
 * null-assertion error when no settings come back.
 */
package io.galmefen.easyvpn.sdk

import io.galmefen.easyvpn.api.models.SdkSettings as EasyVpnSdkSettingsResponse
import io.galmefen.easyvpn.rest.requests.ResultCallback
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The in-projection lets a callback typed for any supertype of the settings response be passed.
 */
internal class SettingsErrorHandler(
    key: CoroutineExceptionHandler.Key = CoroutineExceptionHandler,
    private val callback: ResultCallback<in EasyVpnSdkSettingsResponse>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        callback.onError(exception)
    }
}
