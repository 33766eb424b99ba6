package app.brarolor.android

import app.brarolor.android.push.PushRegistrationState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wired-up dependency set for the push-registration UI surface.
 * Per-method closures keep the route composables from depending on
 * the full collaborator bundle.
 */
class PushUiDependencies(
    /// Boolean flow — pushEnabled toggle.
    val enabledFlow: Flow<Boolean>,
    /// Boolean flow — whether the push token is registered.
    val registeredFlow: Flow<Boolean>,
    /// Current push-registration state, for the toggle's status display.
    val registrationState: StateFlow<PushRegistrationState>,
    /// Toggle ON.
    val enable: () -> Unit,
    val disable: () -> Unit,
    val checkRevocation: () -> Unit,
    /// One-shot read of whether *local* notifications can be shown.
    val notificationsRenderable: () -> Boolean,
)
