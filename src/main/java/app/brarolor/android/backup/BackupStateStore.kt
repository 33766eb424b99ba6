package app.brarolor.android.backup

/** Loads/saves the persisted [PersistedBackupState]. */
interface BackupStateStore {
    /** The stored state, or null when nothing has been saved. */
    suspend fun load(): PersistedBackupState?
    suspend fun save(state: PersistedBackupState?)
}
