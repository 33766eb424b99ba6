/*
 * Shows one row of the pending list, found by id. For a pending chat it shows the invitation text
 * and an action chosen by the chat's status. For a group state under check it shows the status
 * text and, once the check has stopped running, a retry. Rows and the materialized map come from
 * the view model's flows, and when this row's key appears in materialized the screen opens that
 * group's chat. The status-to-string mapping at the end gives every verification status its text.
 */
package app.brarolor.android.inbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.strings.R
import kotlinx.coroutines.launch

/**
 * A pending chat's thread: the invitation with its message and Accept, then the join request's
 * state; once the group is held it opens the chat ([onNavigateToChat]).
 */
@Composable
fun PendingChatThreadScreen(
    viewModel: PendingChatsViewModel,
    rowId: String,
    onBack: () -> Unit,
    onAccept: (String) -> Unit,
    onNavigateToChat: (String) -> Unit,
) {
    val rows by viewModel.rows.collectAsStateWithLifecycle()
    val materialized by viewModel.materialized.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Keyed on the group id, so navigation fires once per id rather than on every recomposition,
    // and fires again only if the id changes.
    materialized[rowId]?.let { groupId -> LaunchedEffect(groupId) { onNavigateToChat(groupId) } }
    // The row can be absent, for example after stopping waiting. The screen then shows only the
    // bar with the unnamed title.
    val row = rows.firstOrNull { it.id == rowId }
    // A blank group name falls back to the unnamed string, just as a missing row does.
    Scaffold(topBar = { BackTopBar(row?.groupName?.ifBlank { null } ?: stringResource(R.string.pending_chat_unnamed), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).testTag("pending_chat.thread")) {
            val chat = row?.chat
            val verification = row?.verification
            if (chat != null) {
                // A blank inviter alias gives the generic line instead of naming the inviter.
                Text(chat.inviterAlias.ifBlank { null }?.let { stringResource(R.string.pending_chat_invited_you, it) } ?: stringResource(R.string.pending_chat_invited_you_generic))
                if (chat.invitationMessage.isNotBlank()) Text(chat.invitationMessage, Modifier.padding(vertical = 8.dp).testTag("pending_chat.message"))
                when {
                    // isSending covers an in-flight send before the stored SENDING status has
                    // reloaded. Either case shows the sending text.
                    row.isSending || chat.status == PendingChat.Status.SENDING -> Text(stringResource(R.string.pending_chat_sending))
                    // Accept passes only the row id; the caller builds the confirmation from it.
                    chat.status == PendingChat.Status.OFFERED -> Button({ onAccept(rowId) }, Modifier.fillMaxWidth().testTag("pending_chat.accept")) {
                        Text(stringResource(R.string.pending_chat_accept))
                    }
                    chat.status == PendingChat.Status.WAITING -> Text(stringResource(R.string.pending_chat_waiting_body), Modifier.testTag("pending_chat.waiting"))
                    else -> {
                        // The only status left here is SEND_FAILED. Retry runs on the
                        // composition's scope, so it is cancelled if the screen leaves
                        // composition.
                        Text(stringResource(R.string.pending_chat_send_failed))
                        Button({ scope.launch { viewModel.retry(rowId) } }, Modifier.testTag("pending_chat.retry")) { Text(stringResource(R.string.pending_chat_retry)) }
                    }
                }
            } else if (verification != null) {
                Text(stringResource(verification.status.textRes), Modifier.testTag("pending_chat.verifying"))
                // No retry is offered while VERIFYING. Every other status, including
                // CHAIN_SETTLING, gets one.
                if (verification.status != PendingGroupVerification.Status.VERIFYING) {
                    // Re-runs the check for the state parked under this group id hex. The verifier
                    // returns without doing anything if nothing is parked under it.
                    Button({ scope.launch { viewModel.retryVerification(verification.groupIdHex) } }) { Text(stringResource(R.string.pending_chat_retry)) }
                }
            }
        }
    }
}

/** What a group state being checked shows. */
internal val PendingGroupVerification.Status.textRes: Int
    get() = when (this) {
        // The when is an exhaustive expression over the enum, so adding a status will not compile
        // until that status is given a string here.
        PendingGroupVerification.Status.VERIFYING -> R.string.pending_chat_almost_in
        PendingGroupVerification.Status.UNREACHABLE -> R.string.invite_verify_failed
        PendingGroupVerification.Status.CHAIN_UNREACHABLE -> R.string.invite_chain_unreachable
        PendingGroupVerification.Status.CHAIN_NOT_CONFIGURED -> R.string.invite_chain_not_configured
        PendingGroupVerification.Status.CHAIN_SETTLING -> R.string.invite_chain_settling
    }
