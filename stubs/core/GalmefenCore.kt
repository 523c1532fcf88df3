// Stand-in for the maker's core library (io.galmefen.android.GalmefenCore and NSLog), which cannot be had:
// only the members that the SDK calls. It fetches a product's settings from the backend API (ApiFactory.kt).
package io.galmefen.android

import android.content.Context
import android.net.VpnService
import android.util.Log
import io.galmefen.android.api.apiBaseUrl
import io.galmefen.android.api.apiServiceHttpClient
import io.galmefen.android.definitions.Products
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class GalmefenCore(context: Context) {
    val appContext: Context = context.applicationContext
    var accountId: String? = null
        private set
    internal var vpnService: VpnService? = null
    private val cache = ConcurrentHashMap<String, Any>()
    private val available = ConcurrentHashMap<String, Boolean>()

    init {
        instance = this
    }

    /** Keeps the account, fetches its settings for the product and tells the callback whether it got them. */
    suspend fun initialize(context: Context, accountId: String, product: Products, callback: suspend (Boolean) -> Unit) {
        this.accountId = accountId
        val settings = withContext(Dispatchers.IO) { getSettings(context, product) }
        callback(settings != null)
    }

    /** Fetches the product's settings for the account; null when the fetch fails. */
    fun getSettings(context: Context, product: Products): SettingsResponse? {
        val settings = try {
            val request = Request.Builder().url("${apiBaseUrl}accounts/$accountId/products/${product.name}/settings").build()
            apiServiceHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) Gson().fromJson(response.body!!.charStream(), product.settingsClass) else null
            }
        } catch (e: Exception) {
            Log.w("GalmefenCore", "Settings fetch failed", e)
            null
        }
        available[product.name] = settings != null
        settings?.let { cache[product.name] = it }
        return settings?.let { SettingsResponse(it) }
    }

    fun getSettingsFromCache(context: Context, product: Products): Any? = cache[product.name]

    fun isAvailable(product: Products): Boolean = available[product.name] == true

    fun setVpnService(service: VpnService?) {
        vpnService = service
    }

    class SettingsResponse(val settings: Any)

    companion object {
        lateinit var instance: GalmefenCore
            private set
    }
}

object NSLog {
    fun w(message: String) {
        Log.w("NSLog", message)
    }
}
