package app.brarolor.android

import app.brarolor.android.backup.BackupRestoreSummary
import app.brarolor.android.backup.ui.BackupDisclosureItem
import app.brarolor.android.backup.ui.DeviceBackupSettingsFlow

/**
 * Dependencies for the Android backup UI: the settings flow plus
 * callbacks for backing up, retrying, erasing and enrolment.
 */
class BackupUiDependencies(
    val componentId: String,
    val displayName: String,
    val settingsFlow: DeviceBackupSettingsFlow,
    val backUpNow: () -> Unit,
    val retryAfterPurchase: () -> Unit,
    val erase: () -> Unit,
    val checkOpportunistic: () -> Unit,
    val makeEnrolmentDisclosure: suspend () -> Pair<List<BackupDisclosureItem>, String>,
    val acceptEnrolment: suspend (String) -> Unit,
    /**
     * Runs a restore and returns its summary. Null when no restore
     * flow is available.
     */
    val makeRestoreFlow: (suspend () -> BackupRestoreSummary)? = null,
)
