/*
 * Receives an asynchronous result; onError does nothing unless overridden.
 */
package io.galmefen.easyvpn.rest.requests

import androidx.annotation.Keep

@Keep
interface ResultCallback<T> {
    fun onResult(result: T)
    fun onError(error: Throwable) {}
}
