/*
 * Three tunneling choices; @Keep stops code shrinking tools from removing or renaming them.
 */
package io.galmefen.easyvpn.models

import androidx.annotation.Keep

@Keep
enum class TunnelingMode {
    KILL_SWITCH,
    ONLY_ADDED_APPS,
    ONLY_NOT_ADDED_APPS
}
