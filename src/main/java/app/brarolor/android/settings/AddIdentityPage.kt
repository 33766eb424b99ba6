/*
 * Draws the add-identity page as a stateless form. The name field shows nameDraft and reports each
 * edit through onNameChange, so the caller owns the draft. The two buttons only call onGenerate or
 * onRestore, and nothing here checks the name, so a blank draft still reaches onGenerate.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.strings.R

/** The carousel's last page: name and make a new identity, or restore one from its phrase. */
@Composable
internal fun AddIdentityPage(
    nameDraft: String,
    onNameChange: (String) -> Unit,
    onGenerate: () -> Unit,
    onRestore: () -> Unit,
) {
    // The tag lets UI tests find this page among the carousel's pages.
    Column(Modifier.padding(16.dp).testTag("settings.add_identity_page"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.identities_add_dialog_title), style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = nameDraft,
            onValueChange = onNameChange,
            label = { Text(stringResource(R.string.identities_add_name_label)) },
        )
        // onGenerate takes no arguments; the caller reads the name from its own nameDraft.
        Button(onClick = onGenerate) { Text(stringResource(R.string.create_identity)) }
        // Restoring ignores the name draft; only generating uses it.
        TextButton(onClick = onRestore) { Text(stringResource(R.string.restore_from_recovery_phrase)) }
    }
}
