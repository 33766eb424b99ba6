/*
 * Holds counts per record kind, skipped counts keyed by string, and unresolved blob identifiers.
 */
package app.brarolor.android.backup

data class BackupRestoreSummary(
    val groups: Int,
    val messages: Int,
    val invitations: Int,
    val consents: Int,
    val blobs: Int,
    val skipped: Map<String, Int>,
    val unresolvedBlobs: List<String>,
)
