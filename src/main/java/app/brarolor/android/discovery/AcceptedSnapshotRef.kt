/*
 * Plain, non-serializable value holding a snapshot digest and sequence, optionally with a previous
 * policy digest.
 */
package app.brarolor.android.discovery

data class AcceptedSnapshotRef(
    val digest: String,
    val sequence: Long,
    val previousPolicyDigest: String? = null,
)
