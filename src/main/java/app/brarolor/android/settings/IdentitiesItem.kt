/*
 * Shows a horizontal pager with one page per identity and then an add page, with rows below it
 * that open the identity list and the backup screen. The pager content is built by
 * IdentityCarouselPageContent, which receives the remembered holders pendingRemoval,
 * pendingRename, addName and showRestore. The dialogs after the Column read those same holders, so
 * a page only has to set a holder to open a dialog. Each settled page index goes to
 * IdentityCarouselPageCollector, along with the rows State and the view model.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.strings.R

/**
 * The identities carousel at the top of Settings: a page per identity, then the add page.
 * Settling on an identity's page makes it active; rename, remove and restore open their dialogs.
 */
@Composable
internal fun IdentitiesItem(
    identitiesViewModel: IdentitiesViewModel,
    onBackup: () -> Unit,
    onIdentitiesClick: (() -> Unit)? = null,
) {
    // Kept as a State rather than a delegated value, so the pageCount lambda and the page
    // collector read the current list when they run, not a list captured at composition.
    val items = identitiesViewModel.rows.collectAsStateWithLifecycle()
    val error by identitiesViewModel.error.collectAsStateWithLifecycle()
    // Starts at 0, so minHeight is 0.dp and the pager has no minimum until the page content writes
    // a larger value into this holder.
    val maxPageHeightPx = remember { mutableIntStateOf(0) }
    // A non-null summary here opens the remove dialog further down; clearing it closes the dialog.
    val pendingRemoval = remember { mutableStateOf<IdentitySummary?>(null) }
    val pendingRename = remember { mutableStateOf<IdentitySummary?>(null) }
    val addName = remember { mutableStateOf("") }
    // These holders outlive recomposition but not this composable leaving composition, so an open
    // dialog is dropped along with it.
    val showRestore = remember { mutableStateOf(false) }
    // indexOfFirst returns -1 when no row is active, and coerceAtLeast turns that into page 0. For
    // example, with rows [A, B active, C] the pager opens on page 1. There are size + 1 pages, so
    // three rows give pages 0 to 3.
    val pagerState = rememberPagerState(
        initialPage = items.value.indexOfFirst { it.isActive }.coerceAtLeast(0),
        pageCount = { items.value.size + 1 },
    )
    // Keyed on the pager state, so a single collector runs per pager. snapshotFlow emits
    // settledPage only when its value changes, not on every frame of a drag.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect(IdentityCarouselPageCollector(items, identitiesViewModel))
    }
    // Converts the stored pixel height to dp with the current screen density.
    val minHeight = with(LocalDensity.current) { maxPageHeightPx.intValue.toDp() }
    Column {
        HorizontalPager(pagerState, Modifier.fillMaxWidth().heightIn(min = minHeight)) { page ->
            IdentityCarouselPageContent(
                maxPageHeightPx, identitiesViewModel, onBackup, items, pendingRemoval, pendingRename, addName, showRestore,
            )(this, page)
        }
        error?.let { Text(stringResource(identitiesErrorText(it)), color = MaterialTheme.colorScheme.error) }
        // summaryLabel() returning null means there is no active identity, and the row then shows "None".
        SettingsActionRow(
            icon = { Icon(AppIcons.Identity, "Identity") },
            title = "Identities",
            trailingText = identitiesViewModel.summaryLabel() ?: "None",
            onClick = onIdentitiesClick,
            tag = "settings.identities",
        )
        SettingsDivider()
        SettingsActionRow(
            icon = { Icon(AppIcons.ExitToApp, "My data") },
            title = "My data",
            subtitle = "Back up or erase this device",
            onClick = onBackup,
            tag = "settings.open_backup",
        )
    }
    // The dialog starts from the current name. TextInputDialog calls close before onConfirm, so
    // pendingRename is already null when rename runs with the typed text.
    pendingRename.value?.let { summary ->
        TextInputDialog(R.string.identity_detail_rename_action, summary.name, { pendingRename.value = null }) {
            identitiesViewModel.rename(summary.id, it)
        }
    }
    // Confirm clears pendingRemoval before calling remove, so the dialog closes whatever the
    // removal does.
    pendingRemoval.value?.let { summary ->
        AlertDialog(
            onDismissRequest = { pendingRemoval.value = null },
            title = { Text(stringResource(R.string.identity_detail_delete_dialog_title)) },
            text = { Text(stringResource(R.string.identity_detail_delete_dialog_body)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingRemoval.value = null
                    identitiesViewModel.remove(summary.id)
                }) { Text(stringResource(R.string.identity_detail_delete_dialog_confirm)) }
            },
            dismissButton = { TextButton(onClick = { pendingRemoval.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Confirm passes addName's current value as the name and the typed text, unchanged and
    // possibly blank, as the second argument of add.
    if (showRestore.value) {
        TextInputDialog(R.string.restore_identity_title, "", { showRestore.value = false }) {
            identitiesViewModel.add(addName.value, it)
        }
    }
}

/** A dialog with one text field; either button closes it. */
@Composable
private fun TextInputDialog(title: Int, initial: String, close: () -> Unit, onConfirm: (String) -> Unit) {
    // Seeded from initial only once, so a change to initial while the dialog stays open does not
    // reset the field.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stringResource(title)) },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }) },
        confirmButton = {
            TextButton(onClick = {
                close()
                onConfirm(text)
            }) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.cancel)) } },
    )
}
