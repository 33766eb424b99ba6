package app.brarolor.android.backup

/** Loads/saves the persisted [PersistedBackupState]. */
interface BackupStateStore {
    /**
     * The return type is non-null, so a default state is needed when nothing has been saved.
     */
    suspend fun load(): PersistedBackupState
    suspend fun save(state: PersistedBackupState)
}
