/*
 * Draws the Welcome step in one of two modes, switched by a saveable flag. The welcome page
 * records a created identity and advances, and it can offer an entry into restore mode. The
 * restore form edits and submits a phrase. The phrase, error and in-flight state live in the host
 * view model, which does the restore; this screen only reads that state and forwards input.
 */
package app.brarolor.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.onboarding.IdentityOrigin
import app.brarolor.android.onboarding.R

/** The tour's welcome, with the entry to restore an identity from its phrase instead of using the new one. */
@Composable
internal fun OnboardingWelcomeScreen(host: OnboardingHostViewModel, onboarding: OnboardingUiDependencies) {
    // rememberSaveable keeps restore mode across recreation of the activity, while the typed
    // phrase itself stays in the view model.
    var restoring by rememberSaveable { mutableStateOf(false) }
    // The restore entry is offered only when this is exactly true, so any other value hides it.
    val restoreAllowed by host.restoreAllowed.collectAsStateWithLifecycle()
    val restoreIdentity = onboarding.restoreIdentity
    // With no restoreIdentity, even restore mode falls back to the welcome page. This also lets
    // restoreIdentity be used as non-null below.
    if (!restoring || restoreIdentity == null) {
        // The origin is recorded before advance, so the Identity step that follows already reads
        // Created.
        OnboardingPage(
            title = stringResource(R.string.onboarding_welcome_title),
            lines = listOf(
                stringResource(R.string.onboarding_welcome_subtitle),
                stringResource(R.string.onboarding_welcome_bullet_identity),
                stringResource(R.string.onboarding_welcome_bullet_transport),
                stringResource(R.string.onboarding_welcome_bullet_reports),
            ),
            primary = stringResource(R.string.onboarding_primary_welcome),
            primaryTag = "onboarding.welcome.start",
            onPrimary = {
                host.flow.recordIdentityOrigin(IdentityOrigin.Created)
                host.flow.advance()
            },
            secondary = stringResource(R.string.onboarding_welcome_restore_entry).takeIf { restoreAllowed == true && restoreIdentity != null },
            secondaryTag = "onboarding.welcome.restore",
            onSecondary = { restoring = true },
        )
        // Returning here keeps the restore form out of the composition while the welcome page
        // shows.
        return
    }
    val phrase by host.restorePhrase.collectAsStateWithLifecycle()
    val error by host.restoreError.collectAsStateWithLifecycle()
    val inFlight by host.restoreInFlight.collectAsStateWithLifecycle()
    // The submit label switches while a restore is in flight. Cancel clears the view model's input
    // before leaving restore mode, so reopening the form starts empty.
    OnboardingPage(
        title = stringResource(R.string.onboarding_restore_title),
        lines = listOf(stringResource(R.string.onboarding_restore_explainer), stringResource(R.string.onboarding_restore_warning)),
        primary = stringResource(if (inFlight) R.string.onboarding_restore_submitting else R.string.onboarding_restore_submit),
        primaryTag = "onboarding.restore.submit",
        onPrimary = { host.submitRestore(restoreIdentity) },
        secondary = stringResource(R.string.onboarding_restore_cancel),
        secondaryTag = "onboarding.restore.cancel",
        onSecondary = {
            host.clearRestoreInput()
            restoring = false
        },
    ) {
        OutlinedTextField(
            value = phrase,
            onValueChange = host::editRestorePhrase,
            label = { Text(stringResource(R.string.onboarding_restore_hint)) },
            modifier = Modifier.fillMaxWidth().testTag("onboarding.restore.phrase"),
        )
        // The error is a string resource id, resolved here.
        error?.let { Text(stringResource(it), Modifier.testTag("onboarding.restore.error")) }
    }
}
