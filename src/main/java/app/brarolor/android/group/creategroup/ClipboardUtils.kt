package app.brarolor.android.group.creategroup

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.brarolor.android.recovery.AndroidClipboardWriter

/** Copies to the system clipboard and clears it again after a while, unless something else was copied since. */
object ClipboardUtils {
    private const val CLEAR_AFTER_MS = 60_000L

    fun copyThenAutoClear(context: Context, text: String) {
        val writer = AndroidClipboardWriter(context)
        writer.write(text)
        Handler(Looper.getMainLooper()).postDelayed({ writer.clearIfStill(text) }, CLEAR_AFTER_MS)
    }
}
