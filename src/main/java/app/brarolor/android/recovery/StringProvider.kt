package app.brarolor.android.recovery

/** Resolves string resource ids to text. */
interface StringProvider {
    /**
     * Returns the resolved text for a string resource id.
     */
    fun get(resId: Int): String
}
