/*
 * Builds the navigation destination that lists backup vendors, with a discovery catalog for the
 * storage.backup seat shown below them. Each vendor in the shared backupVendors state becomes a
 * row whose status is read from that vendor's settings flow. Tapping a row or a catalog entry
 * pushes the matching route onto navController. Back-up-all takes the ids the screen reports and
 * calls backUpNow only on vendors whose componentId is in that set.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.brarolor.android.backup.ui.BackupVendorRow
import app.brarolor.android.backup.ui.BackupVendorsListScreen
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.settings.DiscoveryCatalogCard
import app.brarolor.android.strings.R

/**
 * Declared on AnimatedContentScope, so it is called from a navigation destination's animated
 * content.
 */
@Composable
fun AnimatedContentScope.BackupVendorsRoute(
    dependencies: AppDependencies,
    navController: NavHostController,
    backupVendors: State<List<BackupUiDependencies>>,
    backStackEntry: NavBackStackEntry,
) {
    // Backup-family catalog entries (`storage.backup` seat).
    val (backupEntries, backupConsents) = rememberSeatCatalog(dependencies, seat = "storage.backup")
    // Re-run the consent sync whenever the loaded consents change.
    LaunchedEffect(backupConsents) { backupConsentSync(dependencies) }

    // The rows are rebuilt from backupVendors.value on each recomposition, so a vendor added to or
    // removed from that state changes the list with no further wiring.
    BackupVendorsListScreen(
        vendors = backupVendors.value.map { vendor ->
            BackupVendorRow(
                componentId = vendor.componentId,
                displayName = vendor.displayName,
                // Lifecycle-bounded collection of the vendor's status.
                status = vendor.settingsFlow.status.collectAsStateWithLifecycle().value,
            )
        },
        onVendorClick = { id ->
            navController.navigate(deviceBackupSettingsRoute(id))
        },
        onBackUpAll = { nowEnrolledIds ->
            // Back up every vendor that is now enrolled.
            backupVendors.value
                .filter { it.componentId in nowEnrolledIds }
                .forEach { it.backUpNow() }
        },
        onBack = { navController.popBackStack() },
        // Render the catalog inside the vendor list; the section is
        // skipped when there are no entries.
    ) {
        if (backupEntries.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SettingsSectionLabel(stringResource(R.string.discovery_catalog_section))
                // The consents loaded together with the entries are passed to the card, and
                // tapping an entry navigates to the consent route built from that entry.
                DiscoveryCatalogCard(
                    entries = backupEntries,
                    consents = backupConsents,
                    onEntryTap = { navController.navigate(moduleConsentRoute(it)) },
                )
            }
        }
    }
}
