/*
 * Keeps an in-memory copy of every pending chat read from the store and exposes through snapshots
 * the subset owned by the current identity. Every write goes to the store first, then reloads the
 * whole list under a mutex, so all, find and currentChats reflect the last completed reload. The
 * current identity is set separately; while it is null, snapshots is empty because every chat has
 * an owner.
 */
package app.brarolor.android.inbox

import app.brarolor.android.identity.IdentityId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The pending chats of every identity on the device, as last loaded from the [store]; [snapshots] shows the active one's. */
class PendingChatRepository(private val store: PendingChatStore) : PendingChatRecording {
    /**
     * Serializes reloads so one store read and its publication are not interleaved with another
     * reload.
     */
    private val lock = Mutex()
    private val all = MutableStateFlow<List<PendingChat>>(emptyList())
    private val current = MutableStateFlow<IdentityId?>(null)
    private val _loaded = MutableStateFlow(false)

    /** Whether the store has been read once. */
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * Recomputes whenever either the list or the current identity changes. Other identities' chats
     * stay in all but are filtered out here.
     */
    val snapshots = combine(all, current) { list, owner -> list.filter { it.ownerIdentityId == owner } }

    fun currentChats(): List<PendingChat> = all.value

    fun find(id: String): PendingChat? = all.value.firstOrNull { it.id == id }

    suspend fun reload() = lock.withLock {
        all.value = store.list()
        _loaded.value = true
    }

    fun setCurrentIdentity(id: IdentityId?) {
        current.value = id
    }

    /**
     * Returns the store's insert outcome and reloads afterwards, whatever that outcome is.
     */
    override suspend fun record(chat: PendingChat): PendingChatWriteOutcome = store.insert(chat).also { reload() }

    /** Drops the pending chats whose group [owner] now holds: each pair is a group id and its owner. */
    suspend fun consumeForMaterialized(groups: List<Pair<String, IdentityId>>) {
        // Builds the same "group:owner" keys pending chats use; for example, ("ab12", owner "u1")
        // gives "ab12:u1".
        val held = groups.mapTo(HashSet()) { (groupId, owner) -> PendingChat.idFor(groupId, owner) }
        val consumed = all.value.mapNotNullTo(HashSet()) { chat -> chat.id.takeIf { it in held } }
        // Deletes only keys present in the last loaded list. When none match, both the store write
        // and the reload are skipped.
        if (consumed.isNotEmpty()) change(DeleteForIdsWrite(consumed))
    }

    suspend fun removeForOwner(id: IdentityId) = change(DeleteOwnerWrite(id.value))

    suspend fun delete(id: String) = change(DeleteChatWrite(id))

    suspend fun setStatus(id: String, status: PendingChat.Status) = change { it.setStatus(id, status) }

    suspend fun setJoinerLabel(id: String, label: String?) = change { it.setJoinerLabel(id, label) }

    suspend fun setRules(id: String, rules: String?) = change { it.setRules(id, rules) }

    suspend fun refreshReplyKey(id: String, introPublicKey: ByteArray) = change(RefreshReplyKeyWrite(id, introPublicKey))

    /**
     * Every mutation writes to the store and then reloads the full list. If the write throws, no
     * reload happens.
     */
    private suspend fun change(write: suspend (PendingChatStore) -> Unit) {
        write(store)
        reload()
    }
}
