/*
 * Keeps tunnel settings in SharedPreferences taken from the application context: a set of package
 * names and a TunnelingMode, each under its own key. Every read goes straight to the preferences.
 * The add and remove methods copy the stored set, change the copy and write it back in one edit.
 */
package io.galmefen.easyvpn.sdk

import android.content.SharedPreferences

import androidx.annotation.Keep
import androidx.core.content.edit

import io.galmefen.core.extensions.putEnum
import io.galmefen.core.extensions.requireApplicationContext
import io.galmefen.core.preferences.Preferences
import io.galmefen.easyvpn.definitions.TunnelingMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

@Keep
abstract class TunnelSettings {

    val coroutineScope: CoroutineScope by lazy { MainScope() }

    private val preferences: SharedPreferences by lazy { Preferences.get(requireApplicationContext()) }

    val appList: Set<String> get() = preferences.getStringSet(KEY_APPS, null) ?: emptySet()

    /** The app list as the HashSet that the VpnService.Builder extensions take. */
    fun apps(): HashSet<String> = HashSet(appList)

    /**
     * Falls back to KILL_SWITCH when the key is missing or the stored text is not a constant name;
     * for example, "FOO" makes valueOf throw, and that is caught here.
     */
    val tunnelingMode: TunnelingMode
        get() = try {
            preferences.getString(KEY_TUNNELING_MODE, null)?.let { TunnelingMode.valueOf(it) }
        } catch (e: Throwable) {
            null
        } ?: TunnelingMode.KILL_SWITCH

    fun setTunnelingMode(mode: TunnelingMode) {
        preferences.edit {
            putEnum(KEY_TUNNELING_MODE, mode)
        }
    }

    fun addApp(packageName: String) = addApps(setOf(packageName))

    fun addApps(elements: Collection<String>) {
        preferences.edit {
            // Works on a copy rather than the set getStringSet returned; {a} plus [b, a] stores
            // {a, b}, with the duplicate dropped.
            val list = appList.toMutableSet()
            list.addAll(elements)
            putStringSet(KEY_APPS, list)
        }
    }

    fun removeApp(packageName: String) = removeApps(setOf(packageName))

    fun removeApps(elements: Collection<String>) {
        preferences.edit {
            val list = appList.toMutableSet()
            // Names that are not in the set are ignored, so the stored set stays the same.
            list.removeAll(elements.toSet())
            putStringSet(KEY_APPS, list)
        }
    }

    companion object {
        private const val KEY_APPS = "apps"
        private const val KEY_TUNNELING_MODE = "tunneling_mode"
    }
}
