/*
 * Serializable record holding an invitation's group, owner identity and raw JSON payload.
 */
package app.brarolor.android.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupInvitationRecord(
    val invitationId: String,
    val groupId: String,
    val ownerIdentityId: String,
    val payloadJson: String
)
