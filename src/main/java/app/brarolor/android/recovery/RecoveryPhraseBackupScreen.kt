/*
 * Shows the recovery phrase screen from RecoveryPhraseBackupViewModel's state. In Hidden, a button
 * calls reveal, which prompts, bypasses or refuses through the biometric gate. In Shown, the
 * phrase appears one numbered word per line, with a copy button and a note once copied. In
 * Unavailable, an error line appears. The intro and the local disclaimer surround whichever branch
 * applies.
 */
package app.brarolor.android.recovery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.strings.R

/** The recovery phrase behind a tap and the biometric gate, numbered word by word, with copy. */
@Composable
fun RecoveryPhraseBackupScreen(
    viewModel: RecoveryPhraseBackupViewModel,
    onBack: () -> Unit,
) {
    // Collection pauses while the screen is below the started lifecycle state, and each new State
    // recomposes this.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { BackTopBar(stringResource(R.string.recovery_phrase_title), onBack) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.recovery_phrase_intro_subtitle))
            // Binding s lets the Shown branch smart-cast, so it can read phrase and copied.
            when (val s = state) {
                RecoveryPhraseBackupViewModel.State.Hidden ->
                    Button(onClick = viewModel::reveal, modifier = Modifier.testTag("recovery.reveal")) {
                        Text(stringResource(R.string.tap_to_reveal))
                    }
                is RecoveryPhraseBackupViewModel.State.Shown -> {
                    // Splits on single spaces and numbers from one: "alpha beta" becomes "1.
                    // alpha" and "2. beta" on two lines.
                    Text(
                        s.phrase.split(" ").mapIndexed { i, word -> "${i + 1}. $word" }.joinToString("\n"),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.testTag("recovery.phrase"),
                    )
                    Button(onClick = viewModel::copy, modifier = Modifier.testTag("recovery.copy")) {
                        Text(stringResource(R.string.copy))
                    }
                    // copied stays true on this Shown value. The note stays after the clipboard is
                    // cleared a minute later, because clearing does not touch the state.
                    if (s.copied) Text(stringResource(R.string.recovery_phrase_copied_message))
                }
                // One message covers both cases, no phrase and a refused gate, so the user cannot
                // tell which happened.
                RecoveryPhraseBackupViewModel.State.Unavailable ->
                    Text(stringResource(R.string.recovery_phrase_unavailable), color = MaterialTheme.colorScheme.error)
            }
            Text(stringResource(R.string.phrase_local_disclaimer), style = MaterialTheme.typography.bodySmall)
        }
    }
}
