/*
 * Stateless: it shows the name, or the unnamed text when the name is blank, then an active marker
 * and three buttons. The buttons only call the callbacks they are given, so the caller decides
 * what backup, rename and remove do.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.strings.R

/** One identity's page in the Settings carousel: its name, whether it is active, and its actions. */
@Composable
internal fun IdentityPage(
    summary: IdentitySummary,
    isActive: Boolean,
    onBackup: () -> Unit,
    onRemove: () -> Unit,
    onRename: () -> Unit,
) {
    Column(Modifier.padding(16.dp).testTag("settings.identity_page"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(summary.name.ifBlank { stringResource(R.string.identity_unnamed) }, style = MaterialTheme.typography.titleLarge)
        // Nothing is shown in this place for an inactive identity, so inactive pages are slightly
        // shorter.
        if (isActive) Text(stringResource(R.string.identity_active_pill), color = MaterialTheme.colorScheme.primary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Backup is the outlined, primary-looking action, while rename and remove are plain
            // text buttons.
            OutlinedButton(onClick = onBackup) { Text(stringResource(R.string.identity_detail_backup_action)) }
            TextButton(onClick = onRename) { Text(stringResource(R.string.identity_detail_rename_action)) }
            TextButton(onClick = onRemove) { Text(stringResource(R.string.identity_detail_delete)) }
        }
    }
}
