/*
 * Puts text on the system clipboard, flagged sensitive through the clip description's extras.
 * Later it clears the clipboard only if the first item still holds that exact text, so a newer
 * clip is left alone.
 */
package app.brarolor.android.recovery

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle

/** [ClipboardWriter] over the system clipboard; the clip is marked sensitive. */
class AndroidClipboardWriter(context: Context) : ClipboardWriter {
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    override fun write(value: String) {
        val clip = ClipData.newPlainText("", value)
        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        clipboard.setPrimaryClip(clip)
    }

    override fun clearIfStill(value: String) {
        // A null or empty primary clip yields null, which never equals value, so nothing is
        // cleared.
        val current = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        if (current == value) clipboard.clearPrimaryClip()
    }
}
