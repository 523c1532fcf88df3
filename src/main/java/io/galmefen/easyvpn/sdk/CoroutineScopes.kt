/*
 * Lazily created shared coroutine scopes, one on the IO dispatcher and one on main.
 */
package io.galmefen.easyvpn.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope

val ioScope by lazy { CoroutineScope(Dispatchers.IO) }
val mainScope by lazy { MainScope() }
