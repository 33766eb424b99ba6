/*
 * Adds a directory provider using four DiscoverySettingsViewModel flows. The URL field writes
 * through editUrl, and the fetch button calls fetch and is disabled while fetching. A failure
 * shows a flag. Once pending holds a source, its provider id, key fingerprint and catalog count
 * appear with a button that pins it through confirm. The effect resets the add flow when the
 * screen leaves.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.ResetAddOnDispose
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.strings.R

/**
 * Adding a directory provider: its manifest's URL is fetched and verified, then its id and key
 * fingerprint are shown to pin. Leaving the screen resets the add flow.
 */
@Composable
fun AddDiscoveryProviderScreen(viewModel: DiscoverySettingsViewModel, onBack: () -> Unit) {
    val url by viewModel.addUrl.collectAsStateWithLifecycle()
    val pending by viewModel.pending.collectAsStateWithLifecycle()
    val failed by viewModel.addFailed.collectAsStateWithLifecycle()
    val fetching by viewModel.fetching.collectAsStateWithLifecycle()
    // The effect is keyed on viewModel, so a different view model disposes the old effect, running
    // its reset, before starting a new one. ResetAddOnDispose supplies the result that runs on
    // dispose.
    DisposableEffect(viewModel) { ResetAddOnDispose(viewModel) }
    Scaffold(topBar = { BackTopBar(stringResource(R.string.discovery_add_row_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Text(stringResource(R.string.discovery_add_intro))
            OutlinedTextField(
                value = url,
                onValueChange = viewModel::editUrl,
                label = { Text(stringResource(R.string.discovery_field_manifest_url)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("discovery.add.url"),
            )
            if (failed) Text(stringResource(R.string.discovery_chip_failed), Modifier.testTag("discovery.add.failed"))
            // Disabling the button while fetching stops a second tap from starting another fetch,
            // and the label switches to the fetching text at the same time.
            Button(onClick = viewModel::fetch, enabled = !fetching, modifier = Modifier.testTag("discovery.add.fetch")) {
                Text(stringResource(if (fetching) R.string.discovery_chip_fetching else R.string.discovery_add_fetch))
            }
            // Nothing in this block shows until pending is non-null, so confirm is reachable only
            // for a fetched source.
            pending?.let { source ->
                Text(stringResource(R.string.discovery_confirm_intro))
                Text(stringResource(R.string.discovery_field_provider) + ": " + source.manifest.providerId)
                // The operator key hex is shown in groups of four characters: "a1b2c3d4e5" reads
                // "a1b2 c3d4 e5".
                Text(stringResource(R.string.discovery_key_fingerprint) + ": " + source.verified.operatorKeyHex.chunked(4).joinToString(" "))
                Text(stringResource(R.string.discovery_field_catalogs) + ": " + source.verified.catalogs.size)
                // confirm receives onBack, so the view model decides when to leave the screen
                // after pinning.
                Button(onClick = { viewModel.confirm(onBack) }, modifier = Modifier.testTag("discovery.add.confirm")) {
                    Text(stringResource(R.string.discovery_confirm_pin))
                }
            }
            Text(stringResource(R.string.discovery_add_footnote), Modifier.padding(top = 16.dp))
        }
    }
}
