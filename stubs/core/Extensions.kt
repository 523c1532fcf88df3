// Stand-in for the maker's core library: its Android extensions.
package io.galmefen.android.extensions

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import io.galmefen.android.GalmefenCore
import java.io.Closeable

/** The application context that GalmefenCore was created with. */
val appContext: Context get() = GalmefenCore.instance.appContext

fun Context.getCurrentProcess(): ActivityManager.RunningAppProcessInfo? =
    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses?.find { it.pid == Process.myPid() }

/** The process named after the package is the main one. */
fun ActivityManager.RunningAppProcessInfo.isMain(context: Context): Boolean = processName == context.packageName

fun Closeable.closeQuietly() {
    try {
        close()
    } catch (e: Exception) {
    }
}
