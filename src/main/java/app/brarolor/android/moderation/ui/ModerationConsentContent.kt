/*
 * Renders the moderation consent flow from the controller's state. It starts loading once, then
 * gives each state its own view: a loading line, an error with retry, the authority list, the
 * manifest review and the finished consent. Every action launches a controller call in a
 * composition-scoped coroutine. The controller then moves the state, and this view follows.
 */
package app.brarolor.android.moderation.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.moderation.MandateRecord
import app.brarolor.android.moderation.violationClassDisplayName
import kotlinx.coroutines.launch

/**
 * The moderation consent flow: pick an authority, review its terms, agree; [onConsented] gets the
 * mandate once the user continues.
 */
@Composable
fun ModerationConsentContent(controller: ModerationConsentController, onConsented: (MandateRecord) -> Unit) {
    val state by controller.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Keyed on the controller, so load runs on first composition and again only when a different
    // controller is passed, not on every recomposition.
    LaunchedEffect(controller) { controller.load() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).testTag("moderation.consent"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The state is bound to a local so the smart casts below all see one snapshot of it.
        when (val current = state) {
            ModerationConsentController.State.Loading -> Text(stringResource(R.string.moderation_consent_loading))
            is ModerationConsentController.State.Unavailable -> {
                Text(stringResource(R.string.moderation_consent_unavailable))
                Text(current.message, color = MaterialTheme.colorScheme.error)
                // Retry reloads the list. The error stays on screen until load ends, because load
                // does not set Loading first.
                Button(onClick = { scope.launch { controller.load() } }) { Text(stringResource(R.string.moderation_consent_retry)) }
            }
            is ModerationConsentController.State.Pick -> {
                Text(stringResource(R.string.moderation_consent_pick_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.moderation_consent_pick_body))
                // Tapping a name starts pick, which fetches that authority's manifest; a failure
                // lands in Unavailable.
                current.listings.forEach { listing ->
                    Text(
                        listing.name,
                        Modifier.fillMaxWidth().clickable { scope.launch { controller.pick(listing) } }.padding(vertical = 12.dp)
                            .testTag("moderation.consent.authority"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            is ModerationConsentController.State.Review -> {
                Text(stringResource(R.string.moderation_consent_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.moderation_consent_body, current.listing.name))
                // The classes come from the fetched manifest, one line per class with its display
                // name.
                current.manifest.manifest.violationClasses.forEach { Text("· " + violationClassDisplayName(it.classId)) }
                // The button is disabled while consenting, so a second tap cannot start another
                // agree while the mandate is still being made.
                Button(
                    onClick = { scope.launch { controller.agree() } },
                    enabled = !current.consenting,
                    modifier = Modifier.testTag("moderation.consent.agree"),
                ) { Text(stringResource(R.string.moderation_consent_agree)) }
                // Picking another reloads the list and drops this review.
                TextButton(onClick = { scope.launch { controller.load() } }) { Text(stringResource(R.string.moderation_consent_pick_another)) }
            }
            is ModerationConsentController.State.Done -> {
                // The record may be registered or still pending. Either way, onConsented fires
                // only when the user taps continue.
                Text(stringResource(R.string.moderation_consent_done, current.record.authorityName))
                Button(onClick = { onConsented(current.record) }, modifier = Modifier.testTag("moderation.consent.continue")) {
                    Text(stringResource(R.string.moderation_consent_continue))
                }
            }
        }
    }
}
