// Stand-in for the maker's core library: the backend API's client. The base URL is the system property
// galmefen.api.url (the backend stand-in in stubs/hosts, or any server that speaks the same API).
package io.galmefen.android.api

import kotlin.reflect.KClass
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val apiBaseUrl: String
    get() = requireNotNull(System.getProperty("galmefen.api.url")) { "galmefen.api.url is not set" }.trimEnd('/') + "/"

val apiServiceHttpClient: OkHttpClient by lazy { OkHttpClient() }

class ApiFactory {
    fun <T : Any> create(api: KClass<T>): T = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(apiServiceHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(api.java)
}
