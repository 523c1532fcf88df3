/*
 * Retrofit interface that fetches the server list with a GET to the servers path.
 */
package io.galmefen.easyvpn.sdk

import io.galmefen.easyvpn.rest.models.Server
import retrofit2.http.GET

internal interface ServerApi {
    @GET("servers")
    suspend fun getServers(): List<Server>
}
