package app.brarolor.android.settings

import androidx.compose.runtime.Composable
import app.brarolor.android.strings.R

/** How to run one's own relayer. */
@Composable
fun RunRelayerScreen(onBack: () -> Unit) = InstructionSteps(
    title = R.string.run_relayer_title,
    body = R.string.run_relayer_hero_body,
    steps = listOf(
        R.string.run_relayer_step1_title to R.string.run_relayer_step1_body,
        R.string.run_relayer_step2_title to R.string.run_relayer_step2_body,
        R.string.run_relayer_step3_title to R.string.run_relayer_step3_body,
        R.string.run_relayer_step4_title to R.string.run_relayer_step4_body,
    ),
    footnote = R.string.run_relayer_footnote,
    onBack = onBack,
)
