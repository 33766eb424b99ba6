package app.brarolor.android.backup

import java.io.File
import kotlinx.coroutines.sync.Mutex

/**
 * One vendor's backups: composes and seals a snapshot, stages it as the pending operation, then
 * uploads it through a grant. A paid offer without entitlement leaves it staged as the pending
 * payment, which [retry] uploads once an entitlement exists. One pass at a time.
 */
class BackupRepository(
    private val client: ObjectHttpBackupClient,
    private val composer: BackupComposer,
    private val stateStore: BackupStateStore,
    private val workingDir: File,
    private val maximumRetainedSnapshots: Int,
) {
    private val running = Mutex()

    /** A new snapshot for [manifest]'s vendor, sealed with [keyMaterial]. */
    suspend fun backUp(manifest: BackupOperatorManifest, keyMaterial: BackupKeyMaterial): BackupRunResult = exclusive {
        val sealed = composer.compose(keyMaterial)
        val pending = PersistedPendingOperation(sealed.path, manifest.offerId)
        val state = stateStore.load() ?: PersistedBackupState(componentId = manifest.componentId)
        // An earlier staged snapshot is superseded by this one.
        listOfNotNull(state.pendingOperation, state.pendingPayment).forEach { File(it.sealedFilePath).delete() }
        stateStore.save(state.copy(pendingOperation = pending, pendingPayment = null))
        upload(manifest.componentId, pending)
    }

    /** Uploads the staged snapshot again (a pending payment first); [BackupRunResult.NothingPending] when none is staged. */
    suspend fun retry(componentId: String): BackupRunResult = exclusive {
        val state = stateStore.load()
        val pending = state?.pendingPayment ?: state?.pendingOperation ?: return@exclusive BackupRunResult.NothingPending
        upload(componentId, pending)
    }

    private suspend fun exclusive(pass: suspend () -> BackupRunResult): BackupRunResult {
        if (!running.tryLock()) return BackupRunResult.AlreadyRunning
        return try { pass() } finally { running.unlock() }
    }

    private suspend fun upload(componentId: String, pending: PersistedPendingOperation): BackupRunResult {
        val sealed = File(pending.sealedFilePath)
        if (!sealed.exists()) throw BackupError.LocalFailure(LocalFailureReason.SealedBytesUnavailable)
        val outcome = when (val preflight = client.preflight(componentId, pending.offerId, sealed.length())) {
            is BackupPreflight.Resolved -> {
                val state = stateStore.load() ?: PersistedBackupState(componentId = componentId)
                stateStore.save(state.copy(pendingOperation = null, pendingPayment = pending))
                preflight.outcome
            }
            is BackupPreflight.Grant -> {
                val listed = client.upload(preflight.upload, sealed)
                sealed.delete()
                val state = stateStore.load() ?: PersistedBackupState(componentId = componentId)
                stateStore.save(state.copy(pendingOperation = null, pendingPayment = null, lastSuccessAtEpochSeconds = listed.retainedAt))
                BackupOutcome.Completed(listed.snapshotReference, listed.retainedAt)
            }
        }
        return BackupRunResult.Success(outcome)
    }
}

/** One vendor's composed stack: the holder's keys, the vendor client, the repository and the restorer. */
class VendorRuntime(
    val keyMaterial: BackupKeyMaterial,
    val client: ObjectHttpBackupClient,
    val repository: BackupRepository,
    val restorer: BackupRestorer,
)
