/*
 * Lays out one tour page as a full-size column that scrolls. From top to bottom it shows the
 * title, one text per line, the caller's content slot, the primary button and, only when secondary
 * text is given, a text button. Each button carries the test tag the caller passes.
 */
package app.brarolor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** One page of the welcome tour: a title, lines of text, what the step adds, and its buttons. */
@Composable
internal fun OnboardingPage(
    title: String,
    lines: List<String>,
    primary: String,
    primaryTag: String,
    onPrimary: () -> Unit,
    secondary: String? = null,
    secondaryTag: String? = null,
    onSecondary: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // verticalScroll comes before padding, so the 24dp inset sits inside the scrolling area and
    // scrolls with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        lines.forEach { Text(it, Modifier.padding(top = 12.dp)) }
        content()
        Button(onClick = onPrimary, modifier = Modifier.padding(top = 24.dp).testTag(primaryTag)) { Text(primary) }
        // A null secondaryTag becomes an empty tag through orEmpty.
        if (secondary != null) {
            TextButton(onClick = onSecondary, modifier = Modifier.testTag(secondaryTag.orEmpty())) { Text(secondary) }
        }
    }
}
