/*
 * Builds the ServerApi implementation through ApiFactory once, on first access.
 */
package io.galmefen.easyvpn.sdk

import io.galmefen.android.api.ApiFactory

internal val serverApi: ServerApi by lazy {
    ApiFactory().create(ServerApi::class)
}
