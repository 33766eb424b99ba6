/*
 * Declares pending chat storage in domain types. Unlike PendingChatDao, it takes plain strings, an
 * Instant and a Status value, and insert reports a PendingChatWriteOutcome.
 */
package app.brarolor.android.inbox

import java.time.Instant

interface PendingChatStore {
    suspend fun list(): List<PendingChat>
    suspend fun insert(chat: PendingChat): PendingChatWriteOutcome
    /**
     * introPublicKey is non-null here, though the DAO's refreshOffer accepts null.
     */
    suspend fun refreshOffer(
        id: String,
        introPublicKey: ByteArray,
        groupName: String,
        inviterAlias: String,
        invitationMessage: String,
        receivedAt: Instant,
    )
    suspend fun refreshReplyKey(id: String, introPublicKey: ByteArray)
    suspend fun setStatus(id: String, status: PendingChat.Status)
    suspend fun setJoinerLabel(id: String, label: String?)
    suspend fun setRules(id: String, rules: String?)
    suspend fun delete(id: String)
    suspend fun deleteForIds(ids: Set<String>)
    suspend fun deleteOwner(ownerIdentityId: String)
}
