/*
 * Shows one catalog service's consent gate from three ModuleConsentViewModel flows: a loading
 * line, a failure line, the reviewed manifest's details with an accept button, or a done message
 * once consent is recorded. The when below checks consented first, then a non-null entry, then
 * loaded, so each state hides the ones after it.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.strings.R

/** A catalog service's terms: who runs it and which seat it fills, and the button to consent. */
@Composable
fun ModuleConsentScreen(vm: ModuleConsentViewModel, onBack: () -> Unit) {
    val entry by vm.entry.collectAsStateWithLifecycle()
    val loaded by vm.loaded.collectAsStateWithLifecycle()
    val consented by vm.consented.collectAsStateWithLifecycle()
    Scaffold(topBar = { BackTopBar(stringResource(R.string.consent_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Copied to a plain local because entry is a delegated property, which Kotlin cannot
            // smart-cast; the copy lets the branch below use reviewed as non-null.
            val reviewed = entry
            when {
                // Checked before the entry, because entry stays set after accept; in any other
                // order the details would stay on screen after consenting.
                consented -> {
                    Text(stringResource(R.string.consent_done_title), Modifier.testTag("consent.done"))
                    Text(stringResource(R.string.consent_done_subtitle))
                }
                reviewed != null -> {
                    SettingsSectionLabel(stringResource(R.string.consent_section_service))
                    Text(reviewed.displayName)
                    Text(stringResource(R.string.consent_field_seat) + ": " + reviewed.manifest.seat)
                    Text(stringResource(R.string.consent_field_component) + ": " + reviewed.manifest.componentId)
                    // The operator key and the manifest digest are both cut to prefixes, and the
                    // digest is read from the catalog entry through attributed.entry rather than
                    // from manifest.
                    Text(stringResource(R.string.consent_field_operator_fingerprint) + ": " + reviewed.manifest.operatorKey.take(16))
                    Text(stringResource(R.string.consent_manifest_hash) + ": " + reviewed.attributed.entry.manifest.digest.take(23))
                    Button(onClick = vm::accept, modifier = Modifier.testTag("consent.accept")) {
                        Text(stringResource(R.string.consent_accept_button))
                    }
                    Text(stringResource(R.string.consent_accept_footnote))
                }
                // Loaded with no entry means no reviewed entry matched the component, so the
                // failure text replaces the loading line.
                loaded -> Text(stringResource(R.string.discovery_chip_failed))
                else -> Text(stringResource(R.string.consent_loading))
            }
        }
    }
}
