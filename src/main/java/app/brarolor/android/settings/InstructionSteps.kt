/*
 * Every text comes from a string resource id, so callers pass ids rather than strings. Steps are
 * numbered by their position in the list, and the whole column scrolls under the top bar.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.design.BackTopBar

/** A how-to screen: a title, an introduction, numbered steps (title and body ids) and a footnote. */
@Composable
internal fun InstructionSteps(title: Int, body: Int, steps: List<Pair<Int, Int>>, footnote: Int, onBack: () -> Unit) {
    Scaffold(topBar = { BackTopBar(stringResource(title), onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(body))
            // i starts at 0, so three steps show as "1.", "2.", "3.". An empty list shows only the
            // introduction and the footnote.
            steps.forEachIndexed { i, (stepTitle, stepBody) ->
                Text("${i + 1}. ${stringResource(stepTitle)}", style = MaterialTheme.typography.titleSmall)
                Text(stringResource(stepBody), style = MaterialTheme.typography.bodySmall)
            }
            Text(stringResource(footnote), style = MaterialTheme.typography.bodySmall)
        }
    }
}
