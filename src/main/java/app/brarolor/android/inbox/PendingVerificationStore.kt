/*
 * Keeps the pending group verifications of every owner in one in-memory list, and exposes only the
 * active owner's entries as a StateFlow. Each change replaces the whole list. The combine step
 * filters the list again whenever the list or the current identity changes. An entry is identified
 * by group id plus owner, and put replaces an existing entry while keeping its first receivedAt.
 */
package app.brarolor.android.inbox

import app.brarolor.android.identity.IdentityId
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.CoroutineScope

/** The group states being checked against the chain, per owner; [snapshots] shows the active identity's. */
class PendingVerificationStore(scope: CoroutineScope) {
    private val all = MutableStateFlow<List<PendingGroupVerification>>(emptyList())
    /**
     * While this is null, snapshots is empty, because put always stores a non-null owner.
     */
    private val current = MutableStateFlow<IdentityId?>(null)

    /**
     * It is started eagerly, so it holds the filtered list even when nothing collects it.
     */
    val snapshots: StateFlow<List<PendingGroupVerification>> =
        combine(all, current) { list, owner -> list.filter { it.ownerIdentityId == owner } }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    fun setCurrentIdentity(id: IdentityId?) {
        current.value = id
    }

    fun find(groupIdHex: String, owner: IdentityId): PendingGroupVerification? =
        all.value.firstOrNull { it.groupIdHex == groupIdHex && it.ownerIdentityId == owner }

    /** Records [status] for the group, keeping the time it was first received. */
    fun put(groupIdHex: String, owner: IdentityId, groupName: String, status: PendingGroupVerification.Status) {
        // The first put uses the current time. A later put with a new status keeps that original
        // time.
        val since = find(groupIdHex, owner)?.receivedAt ?: Instant.now()
        // Removing the entry and then appending it moves the updated entry to the end of the list.
        all.value = all.value.filterNot { it.groupIdHex == groupIdHex && it.ownerIdentityId == owner } +
            PendingGroupVerification.of(groupIdHex, owner, groupName, status, since)
    }

    /** Drops the verifications of groups now held. */
    fun removeGroups(groupIds: Set<String>) {
        // Entries are matched by group id alone, so this removes them for every owner.
        all.value = all.value.filterNot { it.groupIdHex in groupIds }
    }

    fun removeForOwner(id: IdentityId) {
        all.value = all.value.filterNot { it.ownerIdentityId == id }
    }
}
