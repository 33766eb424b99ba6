/*
 * Maps PendingChat to and from PersistedPendingChat rows through the DAO. On write it seals the
 * group name, inviter alias, invitation message, rules and joiner label, and on read it opens
 * them. Each sealed value is a 12-byte random nonce followed by the GCM ciphertext and its 16-byte
 * tag, and open splits the value at byte 12. Ids, keys, status and times are stored unsealed.
 */
package app.brarolor.android.inbox

import app.brarolor.android.identity.IdentityId
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** [PendingChatStore] over the Room pending_chats table, its texts sealed with AES-256-GCM under [storageKey]. */
class RoomPendingChatStore(private val dao: PendingChatDao, private val storageKey: ByteArray) : PendingChatStore {
    private val random = SecureRandom()

    /**
     * A row with a null status reads as OFFERED. A sealed value that fails its tag check makes the
     * whole list call throw.
     */
    override suspend fun list(): List<PendingChat> = dao.list().map {
        PendingChat(
            it.id, IdentityId(it.ownerIdentityID), it.ownerPublicKey, open(it.encryptedGroupName), open(it.encryptedInviterAlias),
            open(it.encryptedInvitationMessage), Instant.ofEpochMilli(it.receivedAtMillis),
            it.status?.let(PendingChat.Status::valueOf) ?: PendingChat.Status.OFFERED, it.replyKey,
            it.encryptedJoinerLabel?.let(::open), it.encryptedRules?.let(::open),
        )
    }

    override suspend fun insert(chat: PendingChat): PendingChatWriteOutcome {
        // A duplicate id returns ALREADY_PRESENT and leaves the stored row unchanged.
        if (dao.count(chat.id) > 0) return PendingChatWriteOutcome.ALREADY_PRESENT
        dao.insert(
            PersistedPendingChat(
                chat.id, chat.ownerIdentityId.value, chat.introPublicKey, seal(chat.groupName), seal(chat.inviterAlias),
                seal(chat.invitationMessage), chat.receivedAt.toEpochMilli(), chat.replyKey, chat.status.name, null,
                chat.rules?.let(::seal), chat.joinerLabel?.let(::seal),
            ),
        )
        return PendingChatWriteOutcome.INSERTED
    }

    override suspend fun refreshOffer(
        id: String,
        introPublicKey: ByteArray,
        groupName: String,
        inviterAlias: String,
        invitationMessage: String,
        receivedAt: Instant,
    ) = dao.refreshOffer(id, introPublicKey, seal(groupName), seal(inviterAlias), seal(invitationMessage), receivedAt.toEpochMilli())

    override suspend fun refreshReplyKey(id: String, introPublicKey: ByteArray) = dao.refreshReplyKey(id, introPublicKey)

    override suspend fun setStatus(id: String, status: PendingChat.Status) = dao.setStatus(id, status.name, null)

    override suspend fun setJoinerLabel(id: String, label: String?) = dao.setJoinerLabel(id, label?.let(::seal))

    override suspend fun setRules(id: String, rules: String?) = dao.setRules(id, rules?.let(::seal))

    override suspend fun delete(id: String) = dao.delete(id)

    override suspend fun deleteForIds(ids: Set<String>) = dao.deleteForIds(ids)

    override suspend fun deleteOwner(ownerIdentityId: String) = dao.deleteOwner(ownerIdentityId)

    /**
     * Each call builds a new Cipher from storageKey as given, with a 128-bit tag.
     */
    private fun cipher(mode: Int, nonce: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding")
        .apply { init(mode, SecretKeySpec(storageKey, "AES"), GCMParameterSpec(128, nonce)) }

    private fun seal(text: String): ByteArray {
        // Every seal draws a new random nonce, because reusing a nonce under the same key breaks
        // GCM.
        val nonce = ByteArray(12).also(random::nextBytes)
        // For example, sealing "hi" gives 12 nonce bytes, 2 ciphertext bytes and 16 tag bytes, 30
        // bytes in all.
        return nonce + cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(text.toByteArray())
    }

    /**
     * Bytes 0 to 11 are the nonce and the rest is ciphertext plus tag. A wrong key or altered
     * bytes make doFinal throw.
     */
    private fun open(sealed: ByteArray) = String(cipher(Cipher.DECRYPT_MODE, sealed.copyOf(12)).doFinal(sealed, 12, sealed.size - 12))
}
