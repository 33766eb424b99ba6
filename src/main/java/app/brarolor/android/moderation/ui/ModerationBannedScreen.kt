/*
 * Fills the screen with the ban's title, its reasoning, the verdict reference and when the ban
 * ends, all taken from the given BanState.
 */
package app.brarolor.android.moderation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.moderation.BanState

/** What the app shows instead of running when the enforcement backend bans this release. */
@Composable
fun ModerationBannedScreen(state: BanState) {
    Column(
        Modifier.fillMaxSize().padding(24.dp).testTag("moderation.banned"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.moderation_banned_title), style = MaterialTheme.typography.headlineSmall)
        // The reasoning and verdictRef values are passed into the format strings as they come.
        Text(stringResource(R.string.moderation_banned_reasoning, state.reasoning))
        Text(stringResource(R.string.moderation_banned_verdict_ref, state.verdictRef))
        // A null expiresAt shows the permanent-ban text. Any other value is put into the expiry
        // string.
        Text(
            state.expiresAt?.let { stringResource(R.string.moderation_banned_expires, it) }
                ?: stringResource(R.string.moderation_banned_permanent),
        )
    }
}
