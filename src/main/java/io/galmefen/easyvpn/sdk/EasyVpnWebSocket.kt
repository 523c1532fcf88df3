/*
 * Base web socket that takes its OkHttpClient from OkHttpFactory.bypass on first use; subclasses
 * supply the tag and URL.
 */
package io.galmefen.easyvpn.sdk

import io.galmefen.android.bases.BaseWebSocket
import io.galmefen.android.okhttp.OkHttpFactory
import okhttp3.OkHttpClient

abstract class EasyVpnWebSocket(tag: String, url: String) : BaseWebSocket(tag, url) {
    override val okHttpClient: OkHttpClient by lazy { OkHttpFactory.bypass }
}
