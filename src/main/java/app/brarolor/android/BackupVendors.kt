package app.brarolor.android

import kotlinx.coroutines.CoroutineScope

/**
 * Composes the backup vendors with nothing marked as already composed.
 */
internal class BackupVendors(val composeBackupVendors: suspend (alreadyComposed: Set<String>) -> List<BackupUiDependencies>) {
    suspend operator fun invoke(scope: CoroutineScope): List<BackupUiDependencies> {
        // An empty set means no vendor is skipped, so every vendor is composed.
        return composeBackupVendors(emptySet())
    }
}
