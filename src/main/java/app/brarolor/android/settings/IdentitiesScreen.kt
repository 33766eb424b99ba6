/*
 * Lists identities from the view model's rows flow in a LazyColumn: intro text, a section label,
 * one clickable row per identity, then a final item with the error, the add button and a footer. A
 * local adding flag shows AddIdentityDialog. Confirming clears the flag and calls vm.add with the
 * name and the phrase, turning a blank phrase into null. Tapping a row only passes the identity's
 * id to onOpenDetail; navigation is left to the caller.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.strings.R

/**
 * Every identity on the device, the active one marked; a row opens its detail. Add makes a new
 * identity, or imports one when a recovery phrase is entered.
 */
@Composable
fun IdentitiesScreen(
    vm: IdentitiesViewModel,
    onBack: () -> Unit,
    onOpenDetail: (IdentityId) -> Unit,
) {
    val rows by vm.rows.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // Lives only while this screen is composed, so the dialog is closed again whenever the screen
    // returns.
    var adding by remember { mutableStateOf(false) }
    Scaffold(
        topBar = { BackTopBar(stringResource(R.string.identities_screen_title), onBack) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).testTag("identities.list")) {
            item { Text(stringResource(R.string.identities_screen_intro), Modifier.padding(16.dp)) }
            item { Text(stringResource(R.string.identities_section_your), Modifier.padding(horizontal = 16.dp)) }
            // Rows are keyed by the id string, so each row keeps its item state when the list
            // reorders. LazyColumn rejects duplicate keys, so ids must be unique within rows. The
            // supporting line shows the first 8 characters of the id, or the whole id if it is
            // shorter.
            items(rows, key = { it.summary.id.value }) { row ->
                ListItem(
                    headlineContent = { Text(row.summary.name.ifBlank { stringResource(R.string.identity_unnamed) }) },
                    supportingContent = { Text(row.summary.id.value.take(8)) },
                    trailingContent = { if (row.isActive) Text(stringResource(R.string.identity_active_pill)) },
                    modifier = Modifier.clickable { onOpenDetail(row.summary.id) }.testTag("identities.row"),
                )
            }
            // The error sits inside the last list item, so it scrolls with the list and appears
            // just above the add button.
            item {
                Column(Modifier.padding(16.dp)) {
                    error?.let { Text(stringResource(identitiesErrorText(it)), color = MaterialTheme.colorScheme.error) }
                    Button(onClick = { adding = true }, modifier = Modifier.testTag("identities.add")) {
                        Text(stringResource(R.string.identities_add_button))
                    }
                    Text(stringResource(R.string.identities_screen_footer), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // For example, a phrase of "   " becomes null and is treated as a new identity. Any non-blank
    // phrase is passed as typed, without trimming.
    if (adding) {
        AddIdentityDialog(
            onConfirm = { name, phrase ->
                adding = false
                vm.add(name, phrase.ifBlank { null })
            },
            onDismiss = { adding = false },
        )
    }
}

/** A name, and a recovery phrase to import; an empty phrase makes a new identity. */
@Composable
private fun AddIdentityDialog(onConfirm: (String, String) -> Unit, onDismiss: () -> Unit) {
    // Both fields start empty each time the dialog opens, because the dialog leaves composition
    // when adding turns false.
    var name by remember { mutableStateOf("") }
    var phrase by remember { mutableStateOf("") }
    // Confirm passes both fields exactly as typed with no check, so an empty name reaches vm.add
    // unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.identities_add_dialog_title)) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.identities_add_name_label)) },
                    modifier = Modifier.testTag("identities.add.name"),
                )
                OutlinedTextField(
                    value = phrase,
                    onValueChange = { phrase = it },
                    label = { Text(stringResource(R.string.identities_add_mnemonic_label)) },
                    modifier = Modifier.testTag("identities.add.phrase"),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name, phrase) }, modifier = Modifier.testTag("identities.add.confirm")) {
                Text(stringResource(R.string.identities_add_confirm))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
