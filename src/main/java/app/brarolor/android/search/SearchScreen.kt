/*
 * Shows a search field bound to SearchViewModel's query, with the results below it. Each edit goes
 * back through onQueryChange. The area below is chosen in order: a blank query shows a prompt, a
 * query with no results shows an empty state, and otherwise each hit is a row. Clicking a row
 * hands its group id and message id to onOpenMessage.
 */
package app.brarolor.android.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.strings.R
import java.util.UUID

/** Search over the active identity's messages; a hit opens its thread at the message. */
@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    onOpenMessage: (groupId: String, messageId: UUID) -> Unit,
) {
    val query by viewModel.query.collectAsStateWithLifecycle()
    val results by viewModel.results.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        // The positional arguments are value, onValueChange and modifier. singleLine keeps Enter
        // from adding a newline.
        OutlinedTextField(
            query,
            viewModel::onQueryChange,
            Modifier.fillMaxWidth().testTag("search.query"),
            placeholder = { Text(stringResource(R.string.search_field_placeholder)) },
            singleLine = true,
        )
        // Blankness is tested before results, so a query of only spaces shows the prompt even if
        // results still hold earlier hits.
        when {
            query.isBlank() -> Text(stringResource(R.string.search_prompt_body), Modifier.padding(top = 16.dp))
            results.isEmpty() -> Column(Modifier.padding(top = 16.dp)) {
                Text(stringResource(R.string.search_no_results_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.search_no_results_body))
            }
            else -> LazyColumn(Modifier.testTag("search.results")) {
                // The key joins groupId with the UUID's string form so rows keep their identity
                // across updates. LazyColumn requires each key to be unique within the list.
                items(results, key = { it.groupId + it.messageId }) { hit ->
                    ListItem(
                        headlineContent = { Text(hit.snippet) },
                        supportingContent = { Text(hit.groupName) },
                        modifier = Modifier.clickable { onOpenMessage(hit.groupId, hit.messageId) }.testTag("search.result"),
                    )
                }
            }
        }
    }
}
