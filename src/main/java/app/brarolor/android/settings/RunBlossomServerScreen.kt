package app.brarolor.android.settings

import androidx.compose.runtime.Composable
import app.brarolor.android.strings.R

/** How to run one's own Blossom media server. */
@Composable
fun RunBlossomServerScreen(onBack: () -> Unit) = InstructionSteps(
    title = R.string.run_blossom_title,
    body = R.string.run_blossom_hero_body,
    steps = listOf(
        R.string.run_blossom_step1_title to R.string.run_blossom_step1_body,
        R.string.run_blossom_step2_title to R.string.run_blossom_step2_body,
        R.string.run_blossom_step3_title to R.string.run_blossom_step3_body,
    ),
    footnote = R.string.run_blossom_footnote,
    onBack = onBack,
)
