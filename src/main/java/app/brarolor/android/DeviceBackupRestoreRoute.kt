/*
 * Shows the restore screen for the backup vendor whose componentId matches the destination's
 * "componentId" argument. It draws nothing when the argument is missing or no vendor matches.
 * Reading backupVendors.value during composition subscribes this route to that state, so a changed
 * vendor list recomposes it. When a vendor matches, two remembered callbacks, each popping the
 * back stack once, go with the vendor's restore flow to BackupRestoreScreen.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import app.brarolor.android.backup.BackupRestoreSummary

/** The restore screen as this body calls it: with the Composer, its change flags and the defaults' mask last. */
private val restoreScreenBody: @Composable ((suspend () -> BackupRestoreSummary)?, () -> Unit, () -> Unit, Modifier) -> Unit =
    { flow, onBack, onDone, modifier -> app.brarolor.android.backup.ui.BackupRestoreScreen(flow, onBack, onDone, modifier) }

/**
 * Forwards to restoreScreenBody with the same change flags, replacing a null modifier with the
 * empty Modifier.
 */
@Suppress("UNUSED_PARAMETER")
private fun BackupRestoreScreen(
    makeRestoreFlow: (suspend () -> BackupRestoreSummary)?,
    onBackToSettings: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier?,
    composer: Composer,
    changed: Int,
    defaults: Int,
) = (restoreScreenBody as ComposableLambda).invoke(makeRestoreFlow, onBackToSettings, onDone, modifier ?: Modifier, composer, changed)

/** Restore destination for the backup vendor named by the "componentId" argument. */
internal class DeviceBackupRestoreRoute(
    private val navController: NavHostController,
    private val backupVendors: State<List<BackupUiDependencies>>,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(composer, "C1305@69728L32,1306@69791L32,1303@69616L226:RootScreen.kt#c6gza7")
        if (isTraceInProgress()) {
            traceEventStart(
                -1374700097,
                changed,
                -1,
                "app.brarolor.android.RootScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RootScreen.kt:1300)",
            )
        }
        // Null when the entry has no arguments bundle or the bundle has no "componentId" string.
        val backupComponentId = entry.arguments?.getString("componentId")
        if (backupComponentId != null) {
            // With duplicate component ids the first vendor in the list wins; an empty list gives
            // null and an empty screen.
            val dependencies = backupVendors.value.firstOrNull { it.componentId == backupComponentId }
            if (dependencies == null) {
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                return
            }
            // The restore flow may itself be null, and it is passed on unchanged.
            val makeRestoreFlow = dependencies.makeRestoreFlow

            composer.startReplaceGroup(-296258281)
            sourceInformation(composer, "CC(remember):RootScreen.kt#9igjgp")
            val backInvalid = composer.changedInstance(navController)
            val rememberedBack = composer.rememberedValue()
            val onBackToSettings: () -> Unit
            if (!backInvalid && rememberedBack !== Composer.Empty) {
                @Suppress("UNCHECKED_CAST")
                onBackToSettings = rememberedBack as () -> Unit
            } else {
                // Leaving back to settings and finishing are held in separate remember slots, each
                // keyed on the navController instance, though both only pop once.
                onBackToSettings = { navController.popBackStack() }
                composer.updateRememberedValue(onBackToSettings)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-296256265)
            sourceInformation(composer, "CC(remember):RootScreen.kt#9igjgp")
            val doneInvalid = composer.changedInstance(navController)
            val rememberedDone = composer.rememberedValue()
            val onDone: () -> Unit
            if (!doneInvalid && rememberedDone !== Composer.Empty) {
                @Suppress("UNCHECKED_CAST")
                onDone = rememberedDone as () -> Unit
            } else {
                onDone = { navController.popBackStack() }
                composer.updateRememberedValue(onDone)
            }
            composer.endReplaceGroup()

            // Passing null as the modifier makes the wrapper above use the empty Modifier.
            BackupRestoreScreen(
                makeRestoreFlow,
                onBackToSettings,
                onDone,
                null,
                composer,
                0,
                8,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            // Returns only after closing the trace, so the final check below runs only when the
            // argument was missing.
            return
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
