/*
 * Resolves the vendor runtime lazily and asks its repository to retry the manifest's component.
 */
package app.brarolor.android.backup

internal suspend fun retryBackupFromRuntime(
    runtime: SuspendLazy<VendorRuntime>,
    manifest: BackupOperatorManifest,
): BackupRunResult {
    val vendor = runtime.get()
    return vendor.repository.retry(manifest.componentId)
}
