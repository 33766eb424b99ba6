package app.brarolor.android.chats

import androidx.room.Entity

/**
 * A row of the messages table. The same message id may be held by two identities of this device
 * (the sender's copy and a member's), so the key is (id, owner). [timestampSeconds] orders rows;
 * [sentAtMillis] keeps the exact send time. Raw values are the lowercase enum names.
 */
@Entity(tableName = "messages", primaryKeys = ["id", "ownerIdentityId"])
class PersistedMessage(
    val id: String,
    val ownerIdentityId: String,
    val groupIdHex: String,
    val senderBlsPubkeyHex: String,
    val body: String,
    val timestampSeconds: Long,
    val sentAtMillis: Long,
    val directionRaw: String,
    val statusRaw: String,
    val replyTo: String?,
    val groupTypeRaw: String,
    val moderationProof: ByteArray?,
    /** The message's photos and videos as JSON, null for none. */
    val mediaJson: String? = null,
    /** Its voice note as JSON, null for none. */
    val voiceJson: String? = null,
)
