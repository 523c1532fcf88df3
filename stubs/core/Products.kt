// Stand-in for the maker's core library: the products whose settings the core fetches.
package io.galmefen.android.definitions

import io.galmefen.easyvpn.api.models.SdkSettings

sealed class Products(val name: String, val settingsClass: Class<*>) {
    class EASYVPN : Products("easyvpn", SdkSettings::class.java)
}
