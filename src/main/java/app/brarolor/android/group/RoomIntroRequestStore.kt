package app.brarolor.android.group

import android.database.sqlite.SQLiteConstraintException
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [IntroRequestStore] over the Room intro-requests table, its rows sealed with AES-256-GCM under
 * the device-local storage key. [log] keeps the handled ids, so a request a relay sends again
 * after it was approved or declined is refused, and the decline tombstones.
 */
class RoomIntroRequestStore(
    private val dao: IntroRequestDao,
    private val log: HandledIntroRequestLog,
    storageKey: ByteArray,
) : IntroRequestStore {
    private val sealer = StorageSealer(storageKey)
    private val _requests = MutableStateFlow<List<IntroRequest>>(emptyList())
    override val requests: StateFlow<List<IntroRequest>> = _requests.asStateFlow()

    /** Loads the pending requests. */
    suspend fun start() = reload()

    override suspend fun record(request: IntroRequest): Boolean {
        if (request.id in log.handledIds() || dao.count(request.id) > 0) return false
        try {
            dao.insert(
                PersistedIntroRequest(
                    request.id, request.receivedAt.toEpochMilli(), null,
                    sealer.seal(request.targetIntroPublicKey), sealer.seal(request.payload),
                ),
            )
        } catch (e: SQLiteConstraintException) {
            return false
        }
        reload()
        return true
    }

    override suspend fun consume(id: String) {
        dao.findById(id)?.let { log.record(id, sealer.open(it.encryptedTargetIntroPublicKey).toHexLower()) }
        dao.delete(id)
        reload()
    }

    override suspend fun declinedCollapseKeys(): Set<String> = log.declinedCollapseKeys()

    override suspend fun recordDeclined(collapseKey: String) = log.recordDeclined(collapseKey)

    override suspend fun pruneTombstones(retiringPublicKeysHex: Set<String>) = log.prune(retiringPublicKeysHex)

    override suspend fun reconcileTombstones(livePublicKeysHex: Set<String>) = log.reconcile(livePublicKeysHex)

    private suspend fun reload() {
        _requests.value = dao.list().map {
            IntroRequest(it.id, sealer.open(it.encryptedTargetIntroPublicKey), sealer.open(it.encryptedPayload), Instant.ofEpochMilli(it.receivedAtMillis))
        }
    }
}
