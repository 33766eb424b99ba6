package app.brarolor.android.inbox

import app.brarolor.android.identity.IdentityId
import java.time.Instant

/**
 * An invitation to a group that [ownerIdentityId] has not joined yet. [id] is the group id (hex)
 * and the owner joined by a colon, the key the group is matched under once it is held.
 */
data class PendingChat(
    val id: String,
    val ownerIdentityId: IdentityId,
    val introPublicKey: ByteArray?,
    val groupName: String,
    val inviterAlias: String,
    val invitationMessage: String,
    val receivedAt: Instant,
    val status: Status = Status.OFFERED,
    val replyKey: ByteArray? = null,
    val joinerLabel: String? = null,
    val rules: String? = null,
) {
    enum class Status { OFFERED, SENDING, WAITING, SEND_FAILED }

    val groupIdHex: String get() = id.substringBefore(':')

    companion object {
        fun idFor(groupIdHex: String, owner: IdentityId) = "$groupIdHex:${owner.value}"
    }
}
