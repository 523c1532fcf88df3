// Stand-in for the maker's core library (io.galmefen.core): its extensions.
package io.galmefen.core.extensions

import android.content.Context
import android.content.SharedPreferences
import io.galmefen.android.extensions.appContext

fun requireApplicationContext(): Context = appContext

fun SharedPreferences.Editor.putEnum(key: String, value: Enum<*>): SharedPreferences.Editor = putString(key, value.name)
