package app.brarolor.android.backup

import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.chats.MessageDirection
import app.brarolor.android.chats.MessageStatus
import kotlinx.serialization.Serializable

/** One message of a backup, as its owning identity holds it. */
@Serializable
data class BackupMessageRecord(
    val id: String,
    val groupId: String,
    val ownerIdentityId: String,
    val senderBlsPubkeyHex: String,
    val body: String,
    val sentAtMillis: Long,
    val direction: MessageDirection,
    val status: MessageStatus,
    val replyTo: String? = null,
    val groupType: SepGroupType = SepGroupType.TYRANNY,
)

/** One pinned service consent of a backup. */
@Serializable
data class BackupConsentRecord(
    val componentId: String,
    val seatType: String,
    val manifestDigest: String,
    val manifestJson: String,
    val acceptedAt: String,
)

/** A media blob's ciphertext, named by its SHA-256. */
@Serializable
class BackupBlobRecord(val sha256: String, val ciphertext: ByteArray)

/** Whether a blob's ciphertext could be read on this device. */
sealed class BackupBlobAvailability {
    class Available(val ciphertext: ByteArray) : BackupBlobAvailability()

    data object Unavailable : BackupBlobAvailability()
}
