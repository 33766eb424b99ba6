/*
 * Loads the active identity's mandate record, parses its manifest, then fetches the policy
 * document the manifest names. It shows the authority, the manifest digest, the expiry and the
 * violation classes, with the document text beneath. Both loads run as produceState coroutines
 * keyed on their input, so the fetch restarts whenever the parsed manifest changes. Until a record
 * arrives, or when its manifest can't be parsed, only the unavailable message shows.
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
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.moderation.MandateRecord
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.PolicyDocumentFetcher
import app.brarolor.android.moderation.manifest
import app.brarolor.android.moderation.violationClassDisplayName
import app.brarolor.android.strings.R

/**
 * The terms the active identity consented to: the authority's signed manifest as its mandate holds
 * it, and the policy document the manifest names, fetched through [documents].
 */
@Composable
fun ConsentedTermsScreen(repository: ModerationRepository, documents: PolicyDocumentFetcher, onBack: () -> Unit) {
    // Null doubles as "still loading", so the unavailable text shows briefly before the record
    // arrives. A different repository instance restarts the load.
    val record = produceState<MandateRecord?>(null, repository) { value = repository.activeMandateRecord() }.value
    // A manifest that throws while parsing becomes null and falls into the unavailable branch
    // instead of crashing the screen.
    val manifest = record?.let { runCatching { it.manifest() }.getOrNull() }
    // Null while loading or without a document; a failed fetch reads as the failure text.
    val policy = produceState<String?>(null, manifest) {
        val url = manifest?.policyDocument ?: return@produceState
        // An exception with no message shows its class name; for example, a bare IOException reads
        // "IOException".
        value = runCatching { documents.fetch(url).text }.getOrElse { it.message ?: it.javaClass.simpleName }
    }.value
    Scaffold(topBar = { BackTopBar(stringResource(R.string.moderation_settings_view_terms), onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp).testTag("moderation.terms"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (record == null || manifest == null) {
                Text(stringResource(R.string.moderation_settings_terms_unavailable))
                // Ends only this Column's content early; the Scaffold still draws its top bar.
                return@Column
            }
            Text(stringResource(R.string.moderation_settings_current_authority, record.authorityName), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.moderation_settings_manifest_hash, record.mandate.manifestDigest), fontFamily = FontFamily.Monospace)
            Text(stringResource(R.string.moderation_settings_valid_until, manifest.validUntil))
            // joinToString uses its default ", " separator between class names.
            Text(stringResource(R.string.moderation_settings_classes, manifest.violationClasses.joinToString { violationClassDisplayName(it.classId) }))
            policy?.let { Text(it, Modifier.testTag("moderation.terms.policy")) }
        }
    }
}
