/*
 * Adds each package name in a set to a VpnService builder's allowed or disallowed application
 * list.
 */
package io.galmefen.easyvpn.sdk

import android.net.VpnService

public fun VpnService.Builder.addAllowedApps(apps: HashSet<String>) =
    apps.forEach { addAllowedApplication(it) }

public fun VpnService.Builder.addDisallowedApps(apps: HashSet<String>) =
    apps.forEach { addDisallowedApplication(it) }
