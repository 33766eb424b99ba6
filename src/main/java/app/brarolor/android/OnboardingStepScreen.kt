/*
 * Draws the tour step held in the host flow's state as an OnboardingPage, except Welcome, which
 * has its own screen. Most primary buttons just call advance. Some steps do more first: Recovery
 * opens the backup page, Directory pins the recommended directory until it shows as pinned,
 * Services waits for the recommended services to start, and Done hands over to onCompleted. A
 * restored identity changes the wording of the Identity and Recovery pages. Every test tag is
 * built from the step's name.
 */
package app.brarolor.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import app.brarolor.android.discovery.DiscoverySource
import app.brarolor.android.onboarding.IdentityOrigin
import app.brarolor.android.onboarding.OnboardingStep
import app.brarolor.android.onboarding.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The tour's current step, each in its plainest form: the identity made or restored, the recovery
 * phrase to reveal, the recommended directory to pin, relayers, the services (recommended, or
 * chosen in the Services Hub), moderation, and done.
 */
@Composable
internal fun OnboardingStepScreen(
    host: OnboardingHostViewModel,
    dependencies: AppDependencies,
    onboarding: OnboardingUiDependencies,
    navController: NavHostController,
    onUseRecommended: () -> Job,
) {
    // Each new state recomposes this screen, and the when below then swaps the whole page for the
    // new step.
    val state by host.flow.state.collectAsStateWithLifecycle()
    val restored = state.identityOrigin == IdentityOrigin.Restored
    val scope = rememberCoroutineScope()
    val next = { host.flow.advance() }
    val skip = stringResource(R.string.onboarding_skip)
    // For example, the Directory step gives "onboarding.directory", so its buttons are tagged
    // "onboarding.directory.pin" or "onboarding.directory.continue", and
    // "onboarding.directory.skip".
    val tag = "onboarding.${state.step.name.lowercase()}"
    when (state.step) {
        OnboardingStep.Welcome -> OnboardingWelcomeScreen(host, onboarding)
        OnboardingStep.Identity -> OnboardingPage(
            title = stringResource(if (restored) R.string.onboarding_identity_title_restored else R.string.onboarding_identity_title),
            lines = listOf(
                stringResource(R.string.onboarding_identity_subtitle),
                stringResource(if (restored) R.string.onboarding_identity_row_key_title_restored else R.string.onboarding_identity_row_key_title),
                stringResource(R.string.onboarding_identity_row_key_subtitle),
                stringResource(if (restored) R.string.onboarding_identity_row_phrase_title_restored else R.string.onboarding_identity_row_phrase_title),
                stringResource(if (restored) R.string.onboarding_identity_row_phrase_subtitle_restored else R.string.onboarding_identity_row_phrase_subtitle),
                stringResource(R.string.onboarding_identity_footnote),
            ),
            primary = stringResource(R.string.onboarding_continue),
            primaryTag = "$tag.continue",
            onPrimary = next,
        )
        // The reveal button pushes the backup page without moving the flow. Only the secondary
        // button advances past Recovery.
        OnboardingStep.Recovery -> OnboardingPage(
            title = stringResource(R.string.onboarding_recovery_title),
            lines = listOf(
                stringResource(if (restored) R.string.onboarding_recovery_subtitle_restored else R.string.onboarding_recovery_subtitle),
                stringResource(R.string.onboarding_recovery_footnote),
            ),
            primary = stringResource(R.string.onboarding_recovery_reveal),
            primaryTag = "$tag.reveal",
            onPrimary = { navController.navigate("recovery_backup") },
            secondary = stringResource(R.string.onboarding_primary_recovery),
            secondaryTag = "$tag.continue",
            onSecondary = next,
        )
        OnboardingStep.Directory -> {
            // With no discovery dependency, the function returns here and draws nothing for this
            // step.
            val discovery by (dependencies.discovery ?: return).stateFlow.collectAsStateWithLifecycle()
            // Derived from the live source list: once a pin lands in discovery's state, this
            // becomes true and the primary button turns from pin into continue.
            val pinned = discovery.sources.any { it.providerId == DiscoverySource.onymDefault.providerId }
            // Remembered only while the Directory page is in composition. It keeps a failed
            // attempt's notice up until a later attempt returns normally.
            var unavailable by remember { mutableStateOf(false) }
            OnboardingPage(
                title = stringResource(R.string.onboarding_directory_added_title),
                lines = listOf(stringResource(R.string.onboarding_directory_explainer), DiscoverySource.onymDefault.url),
                primary = stringResource(if (pinned) R.string.onboarding_continue else R.string.onboarding_directory_confirm),
                primaryTag = if (pinned) "$tag.continue" else "$tag.pin",
                onPrimary = {
                    if (pinned) next() else scope.launch {
                        // A normal return clears the notice, and any other throwable sets it.
                        // CancellationException is rethrown so the scope's cancellation still
                        // reaches the coroutine instead of showing as a failed pin.
                        unavailable = try {
                            onboarding.pinRecommendedDirectory()
                            false
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Throwable) {
                            true
                        }
                    }
                },
                secondary = skip,
                secondaryTag = "$tag.skip",
                onSecondary = next,
            ) {
                if (pinned) Text(stringResource(R.string.onboarding_directory_pinned), Modifier.padding(top = 12.dp).testTag("$tag.pinned"))
                if (unavailable) Text(stringResource(R.string.onboarding_directory_unavailable), Modifier.padding(top = 12.dp))
            }
        }
        // The Notary step borrows the hub's group row title for its heading.
        OnboardingStep.Notary -> OnboardingPage(
            title = stringResource(R.string.onboarding_hub_row_group_title),
            lines = listOf(stringResource(R.string.onboarding_notary_explainer), stringResource(R.string.onboarding_notary_footnote_random)),
            primary = stringResource(R.string.onboarding_continue),
            primaryTag = "$tag.continue",
            onPrimary = next,
        )
        OnboardingStep.Services -> OnboardingPage(
            title = stringResource(R.string.onboarding_services_title),
            lines = listOf(stringResource(R.string.onboarding_services_subtitle)),
            primary = stringResource(R.string.onboarding_services_recommended_title),
            primaryTag = "$tag.recommended",
            // The tour goes on once the seats have taken them, so the done page names them; a second
            // tap meanwhile, or going back, doesn't move it on again.
            onPrimary = {
                scope.launch {
                    onUseRecommended().join()
                    // This reads state.value at the moment the job ends, not the state captured
                    // when the page was composed, which may be stale by then. For example, with
                    // two taps the first job to finish moves Services on, and the second one sees
                    // a different step.
                    if (host.flow.state.value.step == OnboardingStep.Services) next()
                }
            },
            secondary = stringResource(R.string.onboarding_services_custom_title),
            secondaryTag = "$tag.custom",
            onSecondary = { navController.navigate("hub") },
        ) {
            Text(stringResource(R.string.onboarding_services_recommended_subtitle), Modifier.padding(top = 12.dp))
            Text(stringResource(R.string.onboarding_services_footnote), Modifier.padding(top = 12.dp))
        }
        OnboardingStep.Moderation -> OnboardingPage(
            title = stringResource(R.string.onboarding_moderation_title),
            lines = listOf(stringResource(R.string.onboarding_moderation_subtitle)),
            primary = stringResource(R.string.onboarding_continue),
            primaryTag = "$tag.continue",
            onPrimary = next,
        )
        OnboardingStep.Done -> {
            // Collected live, so the done page lists endpoint names as the repositories fill. An
            // empty list leaves nothing after the colon, and names are joined with ", ".
            val relays by dependencies.nostrRelaysFlow.collectAsStateWithLifecycle()
            val media by dependencies.blossomServersFlow.collectAsStateWithLifecycle()
            // Finishing calls onCompleted instead of advance, so ending the tour is handled
            // outside the flow.
            OnboardingPage(
                title = stringResource(R.string.onboarding_done_title),
                lines = listOf(
                    stringResource(R.string.onboarding_done_subtitle),
                    stringResource(R.string.onboarding_services_line_delivery) + ": " + relays.endpoints.joinToString { it.name },
                    stringResource(R.string.onboarding_services_line_media) + ": " + media.endpoints.joinToString { it.name },
                    stringResource(R.string.onboarding_done_footnote),
                ),
                primary = stringResource(R.string.onboarding_primary_done),
                primaryTag = "$tag.finish",
                onPrimary = onboarding.onCompleted,
            )
        }
    }
}
