package app.brarolor.android.backup

import kotlinx.serialization.Serializable

/**
 * One group entry of a backup.
 *
 * `displayName` is optional; records written without it decode with null.
 */
@Serializable
data class BackupGroupRecord(
    val groupId: String,
    val ownerIdentityId: String,
    val membersJson: String,
    val createdAtEpochSeconds: Long,
    val displayName: String? = null,
)
