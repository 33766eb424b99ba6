package app.brarolor.android.backup

/**
 * What a restore step landed: how many items were persisted ([landed]) and how many were
 * dropped as unreadable ([unreadable]).
 */
data class BackupSinkOutcome(val landed: Int, val unreadable: Int) {
    /**
     * A data class, so comparing against None checks both counts rather than identity.
     */
    companion object {
        /** Nothing landed and nothing skipped. */
        val None: BackupSinkOutcome = BackupSinkOutcome(landed = 0, unreadable = 0)
    }
}
