/*
 * Finds this identity's row in the view model's rows on every recomposition and builds a scrolling
 * column of actions, each calling IdentitiesViewModel with identityId. Rows come from collected
 * flows, so a rename, select or remove shows up once the view model publishes new rows. While no
 * row matches, the screen renders nothing. If the missing row follows a confirmed delete,
 * signalled by the removing flag, the screen calls onBack. Deleting goes through a dialog whose
 * confirm button depends on the typed text matching the shown label.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.naming.NamingController
import app.brarolor.android.naming.NamingPanel
import app.brarolor.android.identity.toHex
import app.brarolor.android.recovery.AndroidClipboardWriter
import app.brarolor.android.strings.R

/**
 * One identity: rename it, make it active, copy its public keys, back up its recovery phrase, or
 * remove it after typing its name. [naming] backs its naming panel.
 */
@Composable
fun IdentityDetailScreen(
    identitiesViewModel: IdentitiesViewModel,
    identityId: IdentityId,
    onBack: () -> Unit,
    onOpenRecoveryBackup: () -> Unit,
    naming: NamingController,
) {
    val rows by identitiesViewModel.rows.collectAsStateWithLifecycle()
    val error by identitiesViewModel.error.collectAsStateWithLifecycle()
    // Set only by the delete confirm button. It tells an expected disappearance of the row apart
    // from an id that is simply not in the list.
    var removing by remember { mutableStateOf(false) }
    val row = rows.firstOrNull { it.summary.id == identityId }
    // A null row covers both an unknown id and a row already removed. Without removing, the screen
    // stays blank instead of navigating away.
    if (row == null) {
        // Once the removal lands, leave the screen.
        if (removing) LaunchedEffect(Unit) { onBack() }
        // Returning here skips the remember calls below, so nameDraft and confirmingDelete are
        // dropped and start fresh if the row appears again.
        return
    }
    // A blank name shows the localized unnamed text. The delete dialog compares against this same
    // label, so deleting an unnamed identity means typing that text.
    val label = row.summary.name.ifBlank { stringResource(R.string.identity_unnamed) }
    // Keyed on the stored name, so the draft resets when a rename lands and the name changes, but
    // not while the user is typing.
    var nameDraft by remember(row.summary.name) { mutableStateOf(row.summary.name) }
    var confirmingDelete by remember { mutableStateOf(false) }
    val context = LocalContext.current
    Scaffold(
        topBar = { BackTopBar(stringResource(R.string.identity_detail_title), onBack) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(label, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("identity_detail.name"))
            error?.let { Text(stringResource(identitiesErrorText(it)), color = MaterialTheme.colorScheme.error) }
            Text(stringResource(R.string.identity_detail_state_section), style = MaterialTheme.typography.titleSmall)
            // The set-active button appears only for an inactive identity; the active one shows a
            // marker instead.
            if (row.isActive) {
                Text(stringResource(R.string.identity_detail_active_marker))
            } else {
                Button(onClick = { identitiesViewModel.select(identityId) }, modifier = Modifier.testTag("identity_detail.set_active")) {
                    Text(stringResource(R.string.identity_detail_set_active))
                }
            }
            OutlinedTextField(
                value = nameDraft,
                onValueChange = { nameDraft = it },
                supportingText = { Text(stringResource(R.string.rename_identity_helper)) },
                modifier = Modifier.testTag("identity_detail.rename_field"),
            )
            // Sends the draft untrimmed, with no check in this screen.
            OutlinedButton(
                onClick = { identitiesViewModel.rename(identityId, nameDraft) },
                modifier = Modifier.testTag("identity_detail.rename"),
            ) { Text(stringResource(R.string.identity_detail_rename_action)) }
            Text(stringResource(R.string.identity_detail_advanced_section), style = MaterialTheme.typography.titleSmall)
            // Remembered per Context, so recompositions reuse one writer.
            val clipboard = remember(context) { AndroidClipboardWriter(context) }
            // Copies the hex form of the key bytes from the current row.
            OutlinedButton(onClick = { clipboard.write(row.summary.inboxPublicKey.toHex()) }) {
                Text(stringResource(R.string.identity_detail_copy_inbox))
            }
            OutlinedButton(onClick = { clipboard.write(row.summary.blsPublicKey.toHex()) }) {
                Text(stringResource(R.string.identity_detail_copy_bls))
            }
            // Given this screen's identityId, not the active identity's.
            NamingPanel(naming, identityId)
            Text(stringResource(R.string.identity_detail_backup_section), style = MaterialTheme.typography.titleSmall)
            // The backup shows the active identity's phrase, so this one is made active first.
            OutlinedButton(
                onClick = {
                    if (!row.isActive) identitiesViewModel.select(identityId)
                    onOpenRecoveryBackup()
                },
                modifier = Modifier.testTag("identity_detail.backup"),
            ) { Text(stringResource(R.string.identity_detail_backup_action)) }
            Text(stringResource(R.string.identity_detail_backup_action_subtitle), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { confirmingDelete = true }, modifier = Modifier.testTag("identity_detail.delete")) {
                Text(stringResource(R.string.identity_detail_delete), color = MaterialTheme.colorScheme.error)
            }
            Text(stringResource(R.string.identity_detail_delete_footnote), style = MaterialTheme.typography.bodySmall)
        }
    }
    if (confirmingDelete) {
        // Declared inside the if, so the typed text resets to empty each time the dialog opens.
        var typed by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            title = { Text(stringResource(R.string.identity_detail_delete_dialog_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.identity_detail_delete_dialog_body))
                    // Only the typed text is trimmed, and the match is case-sensitive. For the
                    // label "Alice", typing " Alice " enables confirm, but "alice" does not.
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        label = { Text(stringResource(R.string.identity_detail_delete_dialog_typename, label)) },
                        modifier = Modifier.testTag("identity_detail.delete.typename"),
                    )
                }
            },
            confirmButton = {
                // Enabled only once the identity's name is typed exactly.
                TextButton(
                    enabled = typed.trim() == label,
                    onClick = {
                        confirmingDelete = false
                        removing = true
                        identitiesViewModel.remove(identityId)
                    },
                    modifier = Modifier.testTag("identity_detail.delete.confirm"),
                ) { Text(stringResource(R.string.identity_detail_delete_dialog_confirm)) }
            },
            dismissButton = { TextButton(onClick = { confirmingDelete = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
