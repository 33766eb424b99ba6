/*
 * Draws the home screen as one Scaffold. The top bar holds the title, the active identity's label
 * and the optional scan and create actions. The bottom bar holds the Chats tab and the optional
 * Search and Settings items. The body shows ChatsEmptyState when both lists are empty, and
 * otherwise a lazy list with pending chats above active ones, each pending row labelled by
 * pendingSubtitle. The screen keeps no state of its own: every list and callback comes from the
 * caller, and a null callback removes its control.
 */
package app.brarolor.android.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.inbox.PendingChat
import app.brarolor.android.inbox.PendingChatsViewModel
import app.brarolor.android.strings.R

/**
 * The home: the active identity's chats under its name, with Search and Settings beside it in the
 * bottom bar.
 * Each chat shows its unread count. With no chats it shows the empty state and its create action. An action whose callback is null
 * is hidden, as its part is absent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    identityLabel: String?,
    onOpenIdentities: () -> Unit,
    onCreateGroup: (() -> Unit)?,
    onScanToJoin: (() -> Unit)?,
    onOpenSearch: (() -> Unit)?,
    onOpenSettings: (() -> Unit)?,
    chats: List<ChatSummary> = emptyList(),
    onOpenChat: (groupId: String) -> Unit = {},
    pendingChats: List<PendingChatsViewModel.Row> = emptyList(),
    onOpenPendingChat: (rowId: String) -> Unit = {},
) {
    // The Scaffold hands its bar insets to the content as padding, and both body branches apply it
    // so nothing is drawn under the bars.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.chats_title))
                        // The active identity; tapping it opens the identities list.
                        identityLabel?.let {
                            // This label is composed only for a non-null identityLabel, so when
                            // the label is null this screen offers no way to reach
                            // onOpenIdentities.
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.clickable(onClick = onOpenIdentities).testTag("chats.identity"),
                            )
                        }
                    }
                },
                actions = {
                    onScanToJoin?.let {
                        // Scan is declared before create, so when both are present it appears
                        // first in the actions row.
                        IconButton(onClick = it, modifier = Modifier.testTag("chats.scan")) {
                            Icon(Icons.Filled.QrCodeScanner, stringResource(R.string.chats_scan_to_join))
                        }
                    }
                    onCreateGroup?.let {
                        IconButton(onClick = it, modifier = Modifier.testTag("chats.create")) {
                            Icon(Icons.Filled.Add, stringResource(R.string.chats_create_group))
                        }
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // The Chats item is always selected and its click does nothing, because this
                // screen is that tab.
                NavigationBarItem(
                    selected = true,
                    onClick = {},
                    icon = { Icon(Icons.Filled.Chat, null) },
                    label = { Text(stringResource(R.string.chats_tab)) },
                )
                // A null callback leaves the item out of the bar entirely; with both Search and
                // Settings null, only the Chats item remains.
                onOpenSearch?.let {
                    NavigationBarItem(
                        selected = false,
                        onClick = it,
                        icon = { Icon(Icons.Filled.Search, null) },
                        label = { Text(stringResource(R.string.search)) },
                        modifier = Modifier.testTag("chats.search"),
                    )
                }
                onOpenSettings?.let {
                    NavigationBarItem(
                        selected = false,
                        onClick = it,
                        icon = { Icon(Icons.Filled.Settings, null) },
                        label = { Text(stringResource(R.string.settings)) },
                        modifier = Modifier.testTag("chats.settings"),
                    )
                }
            }
        },
    ) { padding ->
        if (chats.isEmpty() && pendingChats.isEmpty()) {
            // The empty state appears only when both lists are empty. A single pending row with no
            // chats shows the list instead.
            ChatsEmptyState(onCreateGroup, Modifier.padding(padding))
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding).testTag("chats.list")) {
                // Pending rows come before chats in the same LazyColumn. Item keys must be unique
                // across the whole column, so pending row ids and group ids share one key space.
                items(pendingChats, key = { it.id }) { row ->
                    ListItem(
                        headlineContent = { Text(row.groupName.ifBlank { stringResource(R.string.pending_chat_unnamed) }) },
                        supportingContent = { Text(stringResource(pendingSubtitle(row))) },
                        modifier = Modifier.clickable { onOpenPendingChat(row.id) }.testTag("chats.pending_row"),
                    )
                }
                // Each chat is keyed by its group id, and a blank group name falls back to the
                // unnamed-group string. Tapping a row passes that group id to onOpenChat.
                items(chats, key = { it.group.id }) { chat ->
                    ListItem(
                        headlineContent = { Text(chat.group.name.ifBlank { stringResource(R.string.chats_unnamed_group) }) },
                        trailingContent = {
                            if (chat.unreadCount > 0) {
                                // The badge appears only for a count above zero and shows the raw
                                // number uncapped, so 120 unread reads "120".
                                Badge { Text(chat.unreadCount.toString(), Modifier.testTag("chats.unread")) }
                            }
                        },
                        modifier = Modifier.clickable { onOpenChat(chat.group.id) }.testTag("chats.row"),
                    )
                }
            }
        }
    }
}

/** No chats yet: what the app offers, and the way to start a group. */
@Composable
private fun ChatsEmptyState(onCreateGroup: (() -> Unit)?, modifier: Modifier) {
    // The caller's modifier, which carries the Scaffold padding, is applied first. The 24dp
    // padding comes after verticalScroll, so it sits inside the scrolled content and moves with
    // it.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)
            .testTag("chats.empty"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.chats_empty_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.chats_empty_body), style = MaterialTheme.typography.bodyMedium)
        // Each pair is a title and a detail string resource, rendered as one small column. Adding
        // a benefit means adding one more pair here.
        listOf(
            R.string.chats_empty_benefit_encrypted_title to R.string.chats_empty_benefit_encrypted_detail,
            R.string.chats_empty_benefit_decentralized_title to R.string.chats_empty_benefit_decentralized_detail,
            R.string.chats_empty_benefit_identity_title to R.string.chats_empty_benefit_identity_detail,
        ).forEach { (title, detail) ->
            Column {
                Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(detail), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The button follows the same rule as the top bar's create action: it is present exactly
        // when onCreateGroup is non-null.
        onCreateGroup?.let {
            Button(onClick = it, modifier = Modifier.testTag("chats.empty.create")) {
                Text(stringResource(R.string.chats_empty_create_cta))
            }
        }
    }
}

/** A pending chat row's subtitle: the invitation, the request on its way or waiting, or the check of its group. */
private fun pendingSubtitle(row: PendingChatsViewModel.Row): Int = when (row.chat?.status) {
    // A row without a PendingChat maps to the almost-in text. The when has no else, so a new
    // Status value will not compile until it is given a subtitle here.
    null -> R.string.pending_chat_almost_in
    PendingChat.Status.OFFERED -> R.string.pending_chat_invited_you_generic
    PendingChat.Status.SENDING -> R.string.pending_chat_sending
    PendingChat.Status.WAITING -> R.string.pending_chat_subtitle_waiting
    PendingChat.Status.SEND_FAILED -> R.string.pending_chat_subtitle_send_failed
}
