package app.brarolor.android.inbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A [PendingChat] as the pending_chats table holds it; its texts are sealed with the device key. */
@Entity(tableName = "pending_chats")
class PersistedPendingChat(
    @PrimaryKey val id: String,
    val ownerIdentityID: String,
    val ownerPublicKey: ByteArray?,
    val encryptedGroupName: ByteArray,
    val encryptedInviterAlias: ByteArray,
    val encryptedInvitationMessage: ByteArray,
    val receivedAtMillis: Long,
    val replyKey: ByteArray?,
    val status: String?,
    val failureMessage: String?,
    val encryptedRules: ByteArray?,
    val encryptedJoinerLabel: ByteArray?,
)
