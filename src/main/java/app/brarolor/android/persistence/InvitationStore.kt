package app.brarolor.android.persistence

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** One group invitation an identity holds: its id, its group, its owner and the payload as JSON. */
data class StoredInvitation(
    val invitationId: String,
    val groupId: String,
    val ownerIdentityId: String,
    val payloadJson: String,
)

/** The invitations the device holds, which a device backup carries and a restore puts back. */
interface InvitationStore {
    suspend fun list(): List<StoredInvitation>

    /** Adds [invitation], replacing one with the same id and owner; true when it was new. */
    suspend fun put(invitation: StoredInvitation): Boolean
}

/** An [InvitationStore] held in memory for the life of the process. */
class InMemoryInvitationStore : InvitationStore {
    private val mutex = Mutex()
    private val invitations = LinkedHashMap<Pair<String, String>, StoredInvitation>()

    override suspend fun list(): List<StoredInvitation> = mutex.withLock { invitations.values.toList() }

    override suspend fun put(invitation: StoredInvitation): Boolean = mutex.withLock {
        invitations.put(invitation.invitationId to invitation.ownerIdentityId, invitation) == null
    }
}
