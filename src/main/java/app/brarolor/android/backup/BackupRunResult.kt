package app.brarolor.android.backup

/**
 * How a backup pass ended; only Success carries an outcome.
 */
sealed class BackupRunResult {
    /** A pass ran and produced [outcome]. */
    data class Success(
        val outcome: BackupOutcome,
    ) : BackupRunResult()

    /** Another pass is in flight; this one was skipped. */
    data object AlreadyRunning : BackupRunResult()

    /** There was no pass to run. */
    data object NothingPending : BackupRunResult()
}
