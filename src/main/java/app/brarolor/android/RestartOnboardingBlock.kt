package app.brarolor.android

import app.brarolor.android.onboarding.OnboardingStore

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-app block to reset the onboarding flow: requests a restart from
 * the store, disallows relayer auto-populate, bumps the onboarding
 * generation and marks onboarding as pending.
 */
internal class RestartOnboardingBlock(
    private val onboardingStore: OnboardingStore,
    private val relayerAutoPopulateAllowed: AtomicBoolean,
    private val onboardingGeneration: MutableStateFlow<Int>,
    private val onboardingPending: MutableStateFlow<Boolean>,
) {
    suspend operator fun invoke() {
        onboardingStore.requestRestart()
        // Auto-populate is turned off before the generation and pending flag change, so observers
        // of either already see it disabled.
        relayerAutoPopulateAllowed.set(false)
        // The bump guarantees an emission even when pending is already true, since StateFlow skips
        // equal values.
        onboardingGeneration.value = onboardingGeneration.value + 1
        // Mark onboarding as pending.
        onboardingPending.value = true
    }
}
