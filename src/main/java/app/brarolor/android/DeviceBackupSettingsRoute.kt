/*
 * Shows one backup vendor's settings, choosing the vendor by the componentId argument of the back
 * stack entry. It passes that vendor's settings flow and its backup and erase actions to the
 * screen, and opens the enrolment and restore sheets under the same id.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.brarolor.android.backup.ui.DeviceBackupSettingsScreen

@Composable
fun AnimatedContentScope.DeviceBackupSettingsRoute(
    navController: NavHostController,
    backupVendors: State<List<BackupUiDependencies>>,
    entry: NavBackStackEntry,
) {
    // Nothing to show without a component id or a matching vendor.
    val componentId = entry.arguments?.getString("componentId") ?: return
    // If the vendor is missing from backupVendors, the route renders nothing on this composition.
    val backup = backupVendors.value.firstOrNull { it.componentId == componentId }
        ?: return
    DeviceBackupSettingsScreen(
        settingsFlow = backup.settingsFlow,
        engineInjected = true,
        backUpNow = backup.backUpNow,
        onOpenEnrolmentSheet = { navController.navigate(deviceBackupEnrolmentRoute(componentId)) },
        onOpenRestoreSheet = { navController.navigate(deviceBackupRestoreRoute(componentId)) },
        erase = backup.erase,
        onBack = { navController.popBackStack() },
        title = backup.displayName,
    )
}
