package app.brarolor.android.backup

import java.time.Instant

/**
 * A backup upload the operator granted: its upload id, chunk size and count, and the
 * grant's expiry ([expiresAt]).
 */
data class BackupUploadGrant(
    val uploadId: String,
    val chunkBytes: Long,
    val chunkCount: Long,
    val expiresAt: Instant,
)
