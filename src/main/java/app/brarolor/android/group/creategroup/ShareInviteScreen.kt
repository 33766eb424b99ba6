/*
 * Renders the invite-sharing screen for one group by reading view-model flows and turning them
 * into a scrollable column plus two confirmation dialogs. Opening the screen triggers a mint for
 * the group, and the view model's state then decides whether the share body shows no link, a
 * loaded link or a failure message. Local UI state tracks whether the current link was copied and
 * which confirmation is open. The dialogs call rotateLink or revoke only after the user confirms,
 * and both pass the groupId the screen was opened with.
 */
package app.brarolor.android.group.creategroup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.group.ShareInviteViewModel
import app.brarolor.android.strings.R

/**
 * Invite sharing screen for [groupId]. Mints an invite link on entry,
 * shows the share surface and the group's other invite links, and asks
 * for confirmation before rotating the link or revoking one of them.
 *
 * The top bar action dismisses to [onDone].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareInviteScreen(
    groupId: String,
    viewModel: ShareInviteViewModel,
    onDone: () -> Unit,
) {
    // Drives the when block below, where Idle, Loaded or Failed decides what the share body shows.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // Invite rows for the group, used both for the visibility check and for the revoke section.
    val otherInvites by viewModel.otherInvites.collectAsStateWithLifecycle()
    val isRotating by viewModel.isRotating.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Becomes true once the current link has been copied, and is reset when a rotate is confirmed
    // so the mark does not carry over to the new link. It is held with remember, so it lasts only
    // as long as this composition.
    val copied = remember { mutableStateOf(false) }
    // Opens the rotate dialog. The body's rotate action sets it, and confirm, cancel or dismiss
    // clear it.
    val confirmRotate = remember { mutableStateOf(false) }
    // The row awaiting revoke confirmation, where null means no dialog is shown. Storing the row
    // itself lets the dialog show its label and pass that exact row to revoke.
    val confirmRevoke = remember { mutableStateOf<ShareInviteViewModel.InviteRow?>(null) }

    // Mint when the screen opens for this group. Keyed on groupId, so
    // navigating to another group mints again.
    LaunchedEffect(groupId) { viewModel.mintFor(groupId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.share_invite_title)) },
                actions = {
                    // Dismisses the screen.
                    TextButton(
                        onClick = onDone,
                        modifier = Modifier.testTag("share_invite.done"),
                    ) { Text(stringResource(R.string.cancel)) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .testTag("share_invite.root")
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The instructions show in every state, above whatever the state-dependent body
            // renders.
            Text(
                stringResource(R.string.share_invite_instructions),
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("share_invite.instructions"),
            )

            // Binding s lets each branch smart-cast to its state type, so Loaded can read s.link
            // and Failed can read s.message. Idle shows the body with no link and no copy or
            // rotate callbacks.
            when (val s = uiState) {
                is ShareInviteViewModel.State.Idle ->
                    ShareInviteSheetBody(link = null, onCopy = null, onRotate = null)

                is ShareInviteViewModel.State.Loaded -> {
                    // Copy puts the link on the clipboard through ClipboardUtils.copyThenAutoClear
                    // and then sets the copied mark. Rotate only opens the confirmation, and the
                    // view model is not called yet.
                    ShareInviteSheetBody(
                        link = s.link,
                        copied = copied.value,
                        onCopy = {
                            ClipboardUtils.copyThenAutoClear(context, s.link)
                            copied.value = true
                        },
                        onRotate = { confirmRotate.value = true },
                    )
                }

                is ShareInviteViewModel.State.Failed ->
                    ConstraintFeedback(
                        messageRes = R.string.share_invite_failed,
                        detail = s.message,
                    )
            }

            // The group's non-revoked links, each with its own revoke.
            if (otherInvites.any { it.status != "revoked" }) {
                // The check above needs just one row whose status is not "revoked", but the whole
                // list is passed in. For example, rows with statuses "active" and "revoked" show
                // the section with both rows, while two "revoked" rows hide it. Tapping revoke
                // only records the row, which opens the dialog below.
                InviteLinksSection(
                    invites = otherInvites,
                    onRevoke = { confirmRevoke.value = it },
                )
            }
        }
    }

    // Rotate confirmation.
    if (confirmRotate.value) {
        // Confirm closes the dialog, clears the copied mark and then asks the view model to
        // rotate. Dismissing or cancelling only closes the dialog.
        AlertDialog(
            onDismissRequest = { confirmRotate.value = false },
            title = { Text(stringResource(R.string.share_invite_rotate_confirm_title)) },
            text = { Text(stringResource(R.string.share_invite_rotate_confirm_body)) },
            confirmButton = {
                Button(
                    onClick = {
                        confirmRotate.value = false
                        copied.value = false
                        viewModel.rotateLink(groupId)
                    },
                    modifier = Modifier.testTag("share_invite.rotate_confirm"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text(stringResource(R.string.share_invite_rotate_confirm_yes)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmRotate.value = false },
                    modifier = Modifier.testTag("share_invite.rotate_cancel"),
                ) { Text(stringResource(R.string.share_invite_rotate_confirm_cancel)) }
            },
        )
    }

    // Per-link revoke confirmation.
    val row = confirmRevoke.value
    // Reading the state into a local val lets the compiler smart-cast row to non-null inside this
    // block and the dialog's lambdas.
    if (row != null) {
        // Confirm clears the pending row before calling revoke with that row and groupId, so the
        // dialog closes regardless of what the revoke does next.
        AlertDialog(
            onDismissRequest = { confirmRevoke.value = null },
            title = { Text(stringResource(R.string.share_invite_revoke_confirm_title)) },
            text = {
                val body = row.label?.let {
                    // A labelled row puts its label into the body text, and a row with a null
                    // label falls back to the unlabelled string.
                    stringResource(R.string.share_invite_revoke_confirm_body, it)
                } ?: stringResource(R.string.share_invite_revoke_confirm_body_unlabelled)
                Text(body)
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirmRevoke.value = null
                        viewModel.revoke(row, groupId)
                    },
                    modifier = Modifier.testTag("share_invite.revoke_confirm"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text(stringResource(R.string.share_invite_revoke_confirm_yes)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmRevoke.value = null },
                    modifier = Modifier.testTag("share_invite.revoke_cancel"),
                ) { Text(stringResource(R.string.share_invite_revoke_confirm_cancel)) }
            },
        )
    }
}
