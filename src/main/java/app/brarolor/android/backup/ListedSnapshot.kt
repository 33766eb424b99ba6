package app.brarolor.android.backup

/** One snapshot the vendor lists: its reference, when it was retained (epoch seconds) and its size. */
data class ListedSnapshot(
    val snapshotReference: SnapshotReference,
    val retainedAt: Long,
    val size: Long,
)
