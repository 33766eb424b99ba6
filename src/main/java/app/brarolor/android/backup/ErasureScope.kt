package app.brarolor.android.backup

/** Scope of an erasure. */
sealed class ErasureScope {
    data object All : ErasureScope()
    /**
     * Limits erasure to the one referenced snapshot. All has no target.
     */
    data class Snapshot(val reference: SnapshotReference) : ErasureScope()
}
