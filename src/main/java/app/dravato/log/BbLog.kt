/*
 * Writes Android debug logs under fixed tag constants, but only while the shared volatile flag is
 * on.
 */
package app.dravato.log

import android.util.Log

/**
 * Diagnostic logging, emitted only while [enabled] is set.
 */
object BbLog {
    const val TAG_UI = "BB/UI"
    const val TAG_START = "BB/START"
    const val TAG_WIDGET = "BB/WIDGET"
    const val TAG_API = "BB/API"
    const val TAG_SYNC = "BB/SYNC"
    const val TAG_TIMER = "BB/TIMER"
    const val TAG_LOGIN = "BB/LOGIN"

    @Volatile
    var enabled: Boolean = false

    fun d(
        tag: String,
        message: String,
    ) {
        if (!enabled) return
        // Any exception Log.d throws is caught and dropped, never reaching callers.
        runCatching { Log.d(tag, message) }
    }
}
