/*
 * Draws the backup screens inside a shared scaffold with a centred top bar and back arrow: one
 * vendor's settings, the enrolment disclosure, its loading or failure state, and the restore flow.
 * Each screen takes its data and callbacks from the caller and keeps only local UI state, such as
 * the erase dialog flag or the restore progress. The settings screen follows
 * DeviceBackupSettingsFlow.status and chooses its rows from that status and from engineInjected.
 * The restore screen runs the given suspend function in its own coroutine scope and steps from
 * Idle through Running to Done or Failed.
 */
package app.brarolor.android.backup.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.backup.BackupRestoreSummary
import app.brarolor.android.design.SettingsRow
import app.brarolor.android.design.SettingsTileBox
import app.brarolor.android.strings.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** A backup screen's frame: the top bar with [title] and the back arrow, then [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackupFrame(title: String, onBack: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("backup.back")) {
                        // The arrow calls onBack, and its localised back string serves as the
                        // description for screen readers.
                        Icon(icArrowBackIos(), contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding -> Column(Modifier.padding(padding)) { content() } }
}

/** A row of a backup screen that does [onClick]. */
@Composable
private fun ActionRow(tag: String, icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    SettingsRow(
        icon = { SymbolIcon(icon) },
        title = title,
        subtitle = subtitle,
        standalone = true,
        modifier = Modifier.testTag(tag).clickable(onClick = onClick),
    )
}

/** One vendor's settings: its status, enrolment, back up now, restore and erase (asked twice over). */
@Composable
fun DeviceBackupSettingsScreen(
    settingsFlow: DeviceBackupSettingsFlow,
    engineInjected: Boolean,
    backUpNow: () -> Unit,
    onOpenEnrolmentSheet: () -> Unit,
    onOpenRestoreSheet: () -> Unit,
    erase: () -> Unit,
    onBack: () -> Unit,
    title: String,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below started, so the
    // rows catch up on the latest status once the screen is visible again.
    val status by settingsFlow.status.collectAsStateWithLifecycle()
    // This flag uses plain remember, so an open erase dialog closes again if the activity is
    // recreated.
    var confirmingErase by remember { mutableStateOf(false) }
    BackupFrame(title, onBack) {
        val glyph = statusGlyph(status)
        SettingsRow(
            icon = { SettingsTileBox(symbol = glyph.icon, tint = glyph.tint) },
            title = title,
            subtitle = statusLine(status),
            standalone = true,
            modifier = Modifier.testTag("backup.settings.status"),
        )
        // Enrolment is offered both when the vendor is not enrolled and after a failure, so the
        // enrolment sheet stays reachable from a failed state.
        if (needsEnrolment(status) || status is DeviceBackupStatus.Failed) {
            ActionRow("backup.settings.enrol", Icons.Filled.Gavel, stringResource(R.string.backup_setup_row_title), stringResource(R.string.backup_setup_row_subtitle), onOpenEnrolmentSheet)
        }
        // Without an injected engine, the back-up, restore and erase rows are hidden, leaving only
        // the status row and possibly the enrol row.
        if (engineInjected) {
            ActionRow("backup.settings.back_up_now", Icons.Filled.CloudUpload, stringResource(R.string.backup_settings_back_up_now), stringResource(R.string.backup_back_up_now_subtitle)) {
                // status is a delegated local, so the lambda reads the latest value at tap time. A
                // tap during Running does nothing rather than starting a second pass.
                if (status !is DeviceBackupStatus.Running) backUpNow()
            }
            ActionRow("backup.settings.restore", Icons.Filled.CloudDownload, stringResource(R.string.backup_settings_restore_row_title), stringResource(R.string.backup_settings_restore_row_subtitle), onOpenRestoreSheet)
            ActionRow("backup.settings.erase", Icons.Filled.DeleteForever, stringResource(R.string.backup_settings_erase), stringResource(R.string.backup_settings_erase_subtitle)) {
                // Tapping erase only opens the dialog; nothing is erased until the dialog's
                // confirm button is pressed.
                confirmingErase = true
            }
        }
    }
    if (confirmingErase) {
        // Confirm closes the dialog before calling erase. Cancel, a tap outside or the back
        // gesture only close it.
        AlertDialog(
            onDismissRequest = { confirmingErase = false },
            title = { Text(stringResource(R.string.backup_erase_confirm_1_title)) },
            text = { Text(stringResource(R.string.backup_erase_confirm_1_body)) },
            confirmButton = {
                TextButton(onClick = { confirmingErase = false; erase() }, modifier = Modifier.testTag("backup.erase.confirm")) {
                    Text(stringResource(R.string.backup_erase_confirm_action))
                }
            },
            dismissButton = { TextButton(onClick = { confirmingErase = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** The vendor's disclosure before enrolment: each item, the schedule, and accept or decline. */
@Composable
fun BackupEnrolmentScreen(
    displayName: String,
    items: List<BackupDisclosureItem>,
    scheduleDescription: String,
    onAccept: () -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    BackupFrame(stringResource(R.string.backup_setup_review_terms_title), onBack) {
        // The items list has no fixed length, so the column scrolls, and the accept and decline
        // buttons at its end scroll with it.
        Column(Modifier.verticalScroll(rememberScrollState()).testTag("backup.enrolment")) {
            SectionHeader(stringResource(R.string.backup_enrolment_backing_up_to, displayName))
            // Each item becomes a row with an empty icon slot, its label as the title and its
            // value as the subtitle, in list order.
            items.forEach { SettingsRow(icon = {}, title = it.label, subtitle = it.value, standalone = true) }
            SectionHeader(stringResource(R.string.backup_enrolment_schedule_title))
            SectionFootnote(scheduleDescription)
            Button(onClick = onAccept, modifier = Modifier.padding(16.dp).testTag("backup.enrolment.accept")) {
                Text(stringResource(R.string.backup_enrolment_accept))
            }
            // Decline calls onClose, while the top bar's arrow calls onBack, so the caller can
            // treat leaving the flow and stepping back differently.
            TextButton(onClick = onClose, modifier = Modifier.padding(horizontal = 16.dp)) {
                Text(stringResource(R.string.backup_enrolment_decline))
            }
        }
    }
}

/** Shown while the vendor's terms are fetched, or, once [loading] ends without them, their failure with a retry. */
@Composable
fun BackupEnrolmentLoadingScreen(loading: Boolean, onRetry: () -> Unit, onBack: () -> Unit) {
    BackupFrame(stringResource(R.string.backup_setup_review_terms_title), onBack) {
        // The caller owns loading: true shows the fetching note, and false shows the failure note
        // with a retry button that only calls onRetry.
        if (loading) {
            SectionFootnote(stringResource(R.string.backup_enrolment_fetching))
        } else {
            SectionFootnote(stringResource(R.string.backup_enrolment_fetch_failed))
            TextButton(onClick = onRetry, modifier = Modifier.padding(horizontal = 16.dp).testTag("backup.enrolment.retry")) {
                Text(stringResource(R.string.backup_enrolment_retry))
            }
        }
    }
}

/** Restores the latest snapshot through [makeRestoreFlow] once asked, then tells what came back. */
@Composable
fun BackupRestoreScreen(
    makeRestoreFlow: (suspend () -> BackupRestoreSummary)?,
    onBackToSettings: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var state by remember { mutableStateOf<RestoreScreenState>(RestoreScreenState.Idle) }
    val scope = rememberCoroutineScope()
    // The failure text is read here because stringResource is composable and cannot be called
    // inside the coroutine below.
    val failed = stringResource(R.string.backup_restore_generic_failed)
    BackupFrame(stringResource(R.string.backup_restore_title), onBackToSettings, modifier) {
        // Copying the delegated state into current lets the Done and Failed branches smart-cast,
        // so they can read summary and message.
        when (val current = state) {
            RestoreScreenState.Idle -> {
                // A null makeRestoreFlow shows the unavailable note and no button, so there is
                // nothing to start.
                SectionFootnote(stringResource(if (makeRestoreFlow == null) R.string.backup_restore_unavailable else R.string.backup_restore_intro))
                if (makeRestoreFlow != null) {
                    // State becomes Running before the launch, so the next composition removes
                    // this button and a second tap cannot start another restore.
                    Button(
                        onClick = {
                            state = RestoreScreenState.Running
                            scope.launch {
                                state = try {
                                    RestoreScreenState.Done(makeRestoreFlow())
                                } catch (e: CancellationException) {
                                    // Cancellation, for instance when the composable leaves and
                                    // its scope is cancelled, is rethrown so that the catch-all
                                    // below does not turn it into a Failed state.
                                    throw e
                                } catch (e: Exception) {
                                    // An exception without a message falls back to the generic
                                    // failure text read during composition.
                                    RestoreScreenState.Failed(e.message ?: failed)
                                }
                            }
                        },
                        modifier = Modifier.padding(16.dp).testTag("backup.restore.confirm"),
                    ) { Text(stringResource(R.string.backup_restore_confirm_action)) }
                }
            }
            RestoreScreenState.Running -> SectionFootnote(stringResource(R.string.backup_restore_running))
            is RestoreScreenState.Done -> {
                val summary = current.summary
                // Nothing counts as found only when all five totals are zero. With blobs = 3 and
                // everything else 0, the done title shows and the template reports 0 groups and 0
                // messages.
                val nothing = summary.groups + summary.messages + summary.invitations + summary.consents + summary.blobs == 0
                SectionHeader(stringResource(if (nothing) R.string.backup_restore_nothing_found_title else R.string.backup_restore_done_title))
                SectionFootnote(
                    if (nothing) stringResource(R.string.backup_restore_nothing_found)
                    else stringResource(R.string.backup_restore_summary_template, summary.groups, summary.messages),
                )
                TextButton(onClick = onDone, modifier = Modifier.padding(horizontal = 16.dp).testTag("backup.restore.done")) {
                    Text(stringResource(R.string.backup_restore_close))
                }
            }
            is RestoreScreenState.Failed -> {
                SectionHeader(stringResource(R.string.backup_restore_failed_title))
                // The failure branch has no button of its own; the top bar's back arrow leads back
                // to settings.
                SectionFootnote(current.message)
            }
            is RestoreScreenState.PartiallyRestored -> SectionFootnote(current.message)
        }
    }
}
