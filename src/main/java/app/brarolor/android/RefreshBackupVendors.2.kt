package app.brarolor.android

/**
 * Suspends until the refresh finishes; exceptions reach the caller uncaught.
 */
private suspend fun refreshBackupVendors(dependencies: AppDependencies) {
    dependencies.refreshBackupVendors()
}
