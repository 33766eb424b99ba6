package app.brarolor.android.recovery

/** Abstraction over the platform clipboard: writes a value and can
 *  clear the clipboard only if it still holds a given value. */
interface ClipboardWriter {
    fun write(value: String)
    /**
     * Does nothing when the clipboard no longer holds value, so later copies survive.
     */
    fun clearIfStill(value: String)
}
