package app.brarolor.android

import android.net.Uri

/** The device backup destinations of one vendor, by its component id. */
internal fun deviceBackupSettingsRoute(componentId: String): String = "device_backup_settings/${Uri.encode(componentId)}"

internal fun deviceBackupEnrolmentRoute(componentId: String): String = "device_backup_enrolment/${Uri.encode(componentId)}"

internal fun deviceBackupRestoreRoute(componentId: String): String = "device_backup_restore/${Uri.encode(componentId)}"

/** Composes the vendors of the backup seat's consents given since the last load, so each new one lists. */
internal suspend fun backupConsentSync(dependencies: AppDependencies) = refreshBackupVendors(dependencies)
