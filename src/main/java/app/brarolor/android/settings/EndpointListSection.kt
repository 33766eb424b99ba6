/*
 * Draws a server list with delete buttons and an add-custom field, and leaves every action to the
 * view model. Delete calls remove with the row's URL, typing feeds onDraftChange, and the Add
 * button calls addCustom. The field shows only the draft and error the caller passes in, so it
 * stays in step only while the screen forwards that state back from the view model.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.strings.R

/**
 * A list of servers, each named, with remove, then a custom address to add, for the
 * [EndpointSettingsViewModel] screens. [tag] prefixes the test tags; [rowActions] goes beside remove.
 */
@Composable
internal fun <S> EndpointListSection(
    viewModel: EndpointSettingsViewModel<*, S>,
    tag: String,
    endpoints: List<Pair<String, String>>,
    empty: String,
    draft: String,
    draftError: String?,
    scheme: String,
    rowActions: @Composable (url: String) -> Unit = {},
) {
    // The message replaces no rows; the add field below always shows.
    if (endpoints.isEmpty()) Text(empty, Modifier.padding(16.dp))
    // Every row shares the tag "<tag>.endpoint", so tests tell rows apart by position or content.
    endpoints.forEach { (name, url) ->
        SettingsActionRow(
            icon = {},
            title = name,
            subtitle = url,
            tag = "$tag.endpoint",
            trailing = {
                Row {
                    // Caller actions come first, so remove always sits at the right end.
                    rowActions(url)
                    IconButton(onClick = { viewModel.remove(url) }, modifier = Modifier.testTag("$tag.remove")) {
                        Icon(Icons.Filled.Delete, stringResource(R.string.relayer_row_delete))
                    }
                }
            },
        )
    }
    SettingsSectionLabel(stringResource(R.string.relayer_section_add_custom))
    // Both isError and the supporting text come from draftError; a null error hides both.
    OutlinedTextField(
        value = draft,
        onValueChange = viewModel::onDraftChange,
        isError = draftError != null,
        supportingText = draftError?.let { { Text(it) } },
        placeholder = { Text("$scheme://") },
        modifier = Modifier.padding(horizontal = 16.dp).testTag("$tag.draft"),
    )
    // The button is always enabled, even when the draft is empty.
    Button(onClick = viewModel::addCustom, modifier = Modifier.padding(16.dp).testTag("$tag.add")) {
        Text(stringResource(R.string.relayer_custom_add))
    }
}
