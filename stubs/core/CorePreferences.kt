// Stand-in for the maker's core library (io.galmefen.core): the SDK's own SharedPreferences.
package io.galmefen.core.preferences

import android.content.Context
import android.content.SharedPreferences

object Preferences {
    fun get(context: Context): SharedPreferences = context.getSharedPreferences("io.galmefen.easyvpn", Context.MODE_PRIVATE)
}
