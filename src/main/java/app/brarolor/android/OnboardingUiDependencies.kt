package app.brarolor.android

import app.brarolor.android.chain.RelayerState
import app.brarolor.android.onboarding.OnboardingFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The defaults leave restore off: [restoreIdentity] is null and [restoreIdentityAllowed] answers
 * false, the other defaulted hooks do nothing, and generation stays at 0.
 */
internal class OnboardingUiDependencies(
    /** `true` = no identity → onboard. */
    val shouldOnboard: StateFlow<Boolean>,
    val makeFlow: () -> OnboardingFlow,
    val onCompleted: () -> Unit,
    val relayerState: StateFlow<RelayerState>,
    val identityReady: suspend () -> Boolean,
    val pinRecommendedDirectory: suspend () -> Unit = {},
    val generation: StateFlow<Int> = MutableStateFlow(0),
    val requestRestart: suspend () -> Unit = {},
    /**
     * Restore-from-seed hook, given the normalized phrase; `null` by default. Throws on
     * failure, which the caller shows as an inline error.
     */
    val restoreIdentity: (suspend (String) -> Unit)? = null,
    /**
     * Whether [restoreIdentity] may run — probed once by the host ViewModel.
     * Defaults to `false`.
     */
    val restoreIdentityAllowed: suspend () -> Boolean = { false },
)
