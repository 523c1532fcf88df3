// Plain stand-in for the maker's peer service, which is not rebuilt: it only keeps the tag it was enabled with.
package io.galmefen.peer

import android.content.Context

object PeerSdk {
    var tag: String? = null
        private set

    fun enable(context: Context, tag: String) {
        this.tag = tag
    }
}
