package app.brarolor.android.chats

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.clickable
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.strings.R
import app.brarolor.android.naming.rememberBsnProfiles
import app.brarolor.android.OnymApplication
import androidx.compose.ui.platform.LocalContext

/**
 * The members of a group: alias and key prefix, the active identity first and marked, below the
 * invite action.
 */
@Composable
fun ChatMembersScreen(
    groupId: String,
    viewModel: ChatsViewModel,
    identitiesViewModel: IdentitiesViewModel,
    onBack: () -> Unit,
    onInviteMembers: () -> Unit,
) {
    // Reread when the groups change.
    val chats by viewModel.chats.collectAsStateWithLifecycle()
    val naming = (LocalContext.current.applicationContext as OnymApplication).dependencies.naming
    val named = rememberBsnProfiles(naming, remember(chats, groupId) { viewModel.group(groupId) })
    val members = remember(chats, groupId, named) { viewModel.members(groupId, named) }
    Scaffold(topBar = { BackTopBar(stringResource(R.string.members_cd), onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).testTag("members.list")) {
            item {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.share_invite_title)) },
                    modifier = Modifier.clickable(onClick = onInviteMembers).testTag("members.invite"),
                )
            }
            items(members, key = { it.blsHex }) { member ->
                ListItem(
                    headlineContent = {
                        Text(member.displayAlias + if (member.isSelf) " " + stringResource(R.string.members_you_suffix) else "")
                    },
                    supportingContent = { Text("BLS " + member.blsPrefix) },
                )
            }
        }
    }
}
