package app.brarolor.android.settings

import androidx.compose.runtime.Composable
import app.brarolor.android.strings.R

/** How to run one's own Nostr relay. */
@Composable
fun RunNostrRelayScreen(onBack: () -> Unit) = InstructionSteps(
    title = R.string.run_nostr_relay_title,
    body = R.string.run_nostr_relay_hero_body,
    steps = listOf(
        R.string.run_nostr_step1_title to R.string.run_nostr_step1_body,
        R.string.run_nostr_step2_title to R.string.run_nostr_step2_body,
        R.string.run_nostr_step3_title to R.string.run_nostr_step3_body,
    ),
    footnote = R.string.run_nostr_footnote,
    onBack = onBack,
)
