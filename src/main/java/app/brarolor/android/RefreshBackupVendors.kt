package app.brarolor.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Refreshes the backup-vendor list, appending any vendors composed for
 * component ids not yet present.
 *
 * Serialised through [mutex] so concurrent refreshes can't race on
 * `backupVendors` writes — the mutex makes the read-modify-write atomic.
 */
internal suspend fun refreshBackupVendors(
    mutex: Mutex,
    backupVendors: MutableStateFlow<List<BackupUiDependencies>>,
    composeBackupVendors: suspend (Set<String>) -> List<BackupUiDependencies>,
) {
    mutex.withLock {
        val current: List<BackupUiDependencies> = backupVendors.value
        val refreshed: List<BackupUiDependencies> = try {
            // Existing component ids are passed in so the composer knows which vendors are already
            // listed.
            composeBackupVendors(current.map { it.componentId }.toSet())
        } catch (e: CancellationException) {
            // Rethrow cancellation so a cancelled refresh isn't swallowed into the empty fallback
            // below.
            throw e
        } catch (_: Exception) {
            // Keep the prior list rather than blank the picker on a
            // compose failure.
            emptyList()
        }
        // Empty refresh == unchanged: the existing list stays intact.
        if (refreshed.isNotEmpty()) {
            // Appends rather than replaces: current [a, b] plus refreshed [c] gives [a, b, c].
            backupVendors.value = current + refreshed
        }
    }
}

/**
 * Suspends until the refresh finishes; exceptions reach the caller uncaught.
 */
internal suspend fun refreshBackupVendors(dependencies: AppDependencies) {
    dependencies.refreshBackupVendors()
}
