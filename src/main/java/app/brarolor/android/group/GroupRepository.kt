package app.brarolor.android.group

import app.brarolor.android.identity.IdentityId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The groups of every identity on this device, as last loaded from the [GroupStore]. */
class GroupRepository(private val store: GroupStore) {
    private val lock = Mutex()
    private val _snapshots = MutableStateFlow<List<ChatGroup>>(emptyList())
    val snapshots: StateFlow<List<ChatGroup>> = _snapshots.asStateFlow()

    /** Under a lock, so a reload that read the store earlier never publishes after a later one. */
    suspend fun reload() = lock.withLock {
        _snapshots.value = store.list()
    }

    fun findForOwner(owner: IdentityId, groupId: String): ChatGroup? =
        _snapshots.value.firstOrNull { it.id == groupId && it.ownerIdentityId == owner.value }

    /** Stores [group] (new or changed) and reloads. */
    suspend fun insertOrUpdate(group: ChatGroup) {
        store.insertOrUpdate(group)
        reload()
    }

    /** Moves the read pointer of one identity's group to [lastReadAtMillis]. */
    suspend fun markRead(groupId: String, ownerIdentityId: String, lastReadAtMillis: Long) {
        store.markRead(groupId, ownerIdentityId, lastReadAtMillis)
        reload()
    }
}
