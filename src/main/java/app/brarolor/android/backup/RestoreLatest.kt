package app.brarolor.android.backup

import java.io.File

/** Restore the most recent snapshot. Returns an empty summary when there is none. The
 *  sealed envelope is staged on disk under [workingDir] and deleted once the restore
 *  finishes; [didRestore] runs after a successful restore. */
internal suspend fun restoreLatest(
    runtime: SuspendLazy<VendorRuntime>,
    workingDir: File,
    didRestore: suspend () -> Unit,
): BackupRestoreSummary {
    val rt = runtime.get()
    // The newest retainedAt wins; no snapshots yields an all-zero summary, not an error.
    val latest = rt.client.listSnapshots().maxByOrNull { it.retainedAt }
        ?: return BackupRestoreSummary(
            groups = 0,
            messages = 0,
            invitations = 0,
            consents = 0,
            blobs = 0,
            skipped = emptyMap(),
            unresolvedBlobs = emptyList(),
        )

    // Named by digest without the sha256: prefix, e.g. sha256:ab12 gives restore-ab12.seal.
    val sealed = File(workingDir, "restore-${latest.snapshotReference.digest.removePrefix("sha256:")}.seal")
    val summary = try {
        rt.client.downloadSnapshot(latest.snapshotReference, sealed)
        rt.restorer.restore(
            sealedEnvelope = sealed,
            reference = latest.snapshotReference,
            keyMaterial = rt.keyMaterial,
            workingDir = workingDir,
        )
    } finally {
        // Runs even when download or restore throws, so failures still remove the staged envelope.
        sealed.delete()
    }
    didRestore()
    return summary
}
