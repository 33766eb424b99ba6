package app.brarolor.android.backup

/**
 * Result of resolving backup setup before any upload: either a grant to upload
 * against, or an outcome that ends the pass.
 */
sealed class BackupPreflight {
    /** A grant is ready to upload against. */
    data class Grant(
        val upload: BackupUploadGrant,
    ) : BackupPreflight()

    /** No grant: surface the outcome, upload nothing. */
    data class Resolved(
        val outcome: BackupOutcome,
    ) : BackupPreflight()
}
