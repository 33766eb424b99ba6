package app.brarolor.android.backup

import app.brarolor.android.backup.ui.DeviceBackupSettingsFlow

/** Persist the accepted `termsId` by merging it into the existing state, then refresh
 *  the settings flow. */
internal suspend fun saveTermsId(
    termsId: String,
    stateStore: DataStorePreferencesBackupStateStore,
    manifest: BackupOperatorManifest,
    settingsFlow: DeviceBackupSettingsFlow,
) {
    // Missing state starts from defaults so the first acceptance persists; copy keeps other stored
    // fields.
    val existing = stateStore.load() ?: PersistedBackupState()
    stateStore.save(
        existing.copy(componentId = manifest.componentId, acceptedTermsId = termsId),
    )
    settingsFlow.refresh()
}
