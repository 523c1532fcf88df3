// Stand-in for the maker's core library: its logger, over android.util.Log.
package io.galmefen.android.logger

import android.util.Log

class SdkLogger(private val tag: String) {
    fun d(message: String, error: Throwable? = null) {
        Log.d(tag, message, error)
    }
}
