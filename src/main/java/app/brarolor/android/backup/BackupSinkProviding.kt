package app.brarolor.android.backup

/**
 * The app-boundary restore sink: writes the decoded domain records into the device's stores,
 * reporting for each domain what landed and what was unreadable (see [BackupSinkOutcome]).
 */
interface BackupSinkProviding {
    /**
     * Each list-based restore reports counts for its own domain only.
     */
    suspend fun restoreGroups(records: List<BackupGroupRecord>): BackupSinkOutcome
    suspend fun restoreMessages(records: List<BackupMessageRecord>): BackupSinkOutcome
    suspend fun restoreConsents(records: List<BackupConsentRecord>): BackupSinkOutcome
    suspend fun restoreInvitations(records: List<BackupInvitationRecord>): BackupSinkOutcome
    /**
     * Blobs are restored one record at a time and report no outcome.
     */
    suspend fun restoreBlob(record: BackupBlobRecord)
}
