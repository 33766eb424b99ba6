/*
 * Collects repository.snapshots and reads identityConsent() again each time the snapshot changes.
 * It keeps a coroutine scope and the retry flags for the whole screen, then hands everything to
 * ModerationSettingsScreenLazyContent. That call returns a function, which is invoked with the
 * Scaffold's padding.
 */
package app.brarolor.android.settings

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.moderation.CaseNotice
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.strings.R

/**
 * Settings → Moderation: the active identity's authority and mandate, its registration (with the
 * retry), the cases open against the user, and earlier mandates.
 */
@Composable
fun ModerationSettingsScreen(
    repository: ModerationRepository,
    onRetryRegistration: suspend () -> String?,
    onSwitchAuthority: () -> Unit,
    onViewTerms: () -> Unit,
    openCases: List<CaseNotice>,
    onAppealCase: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Read again whenever the stored mandates change.
    val snapshot = repository.snapshots.collectAsStateWithLifecycle().value
    // Starts as null until the first read returns. When the snapshot key changes, the running read
    // is cancelled and restarted, and the previous result stays shown until the new one arrives.
    val consent = produceState<ModerationRepository.IdentityConsentState?>(null, snapshot) { value = repository.identityConsent() }
    // Tied to this composition, so a running retry is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Kept across recompositions but not across leaving the screen, so a retry error is gone on
    // the next visit.
    val retrying = remember { mutableStateOf(false) }
    val retryError = remember { mutableStateOf<String?>(null) }
    Scaffold(topBar = { BackTopBar(stringResource(R.string.moderation_settings_title), onBack) }) { padding ->
        ModerationSettingsScreenLazyContent(
            consent, onViewTerms, onSwitchAuthority, scope, onRetryRegistration, openCases, onAppealCase, retrying, retryError,
        )(padding)
    }
}
