/*
 * Represents the restore screen as exactly one of five states, three of which carry data.
 */
package app.brarolor.android.backup.ui

import app.brarolor.android.backup.BackupRestoreSummary

/**
 * UI state for `RestoreScreen`.
 */
sealed class RestoreScreenState {
    data object Idle : RestoreScreenState()
    data object Running : RestoreScreenState()
    /**
     * Only this state carries a restore summary; partial restores report just a message.
     */
    data class Done(val summary: BackupRestoreSummary) : RestoreScreenState()
    data class Failed(val message: String) : RestoreScreenState()
    data class PartiallyRestored(val message: String) : RestoreScreenState()
}
