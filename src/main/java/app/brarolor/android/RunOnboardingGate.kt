package app.brarolor.android

import app.brarolor.android.chain.RelayerRepository
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.onboarding.OnboardingStore
import app.brarolor.android.transport.blossom.BlossomServersRepository
import app.brarolor.android.transport.nostr.DataStoreNostrRelaysSelectionStore

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Bootstraps the Relayer repository, resolves through
 * [OnboardingGateProbe] whether onboarding is pending, publishes that
 * result and finally starts the Relayer repository.
 */
internal suspend fun runOnboardingGate(
    onboardingDrivenByHarness: Boolean,
    onboardingStore: OnboardingStore,
    relayerAutoPopulateAllowed: AtomicBoolean,
    onboardingPending: MutableStateFlow<Boolean>,
    relayerRepository: RelayerRepository,
    nostrRelaysStore: DataStoreNostrRelaysSelectionStore,
    blossomServersRepository: BlossomServersRepository,
    identityRepository: IdentityRepository,
) {
    // A failing Relayer bootstrap must not stop the gate below.
    runCatching { relayerRepository.bootstrap() }
    // Onboarding is skipped in UI-test runs unless the harness is driving onboarding.
    val skipOnboarding = UITestRegistry.enabled && !onboardingDrivenByHarness
    // Resolves even after a failed bootstrap, using whatever state the Relayer repository then
    // has.
    val pending = OnboardingGateProbe.resolvePending(
        skipOnboarding,
        onboardingStore,
        {
            // Passed as a lambda, so resolvePending decides whether and when this probe runs.
            isExistingUser(
                onboardingDrivenByHarness = onboardingDrivenByHarness,
                relayerRepository = relayerRepository,
                nostrRelaysStore = nostrRelaysStore,
                blossomServersRepository = blossomServersRepository,
                identityRepository = identityRepository,
            )
        },
    )
    try {
        // Disable Relayer auto-populate while onboarding is pending and
        // publish the pending flag before the repository is started.
        relayerAutoPopulateAllowed.set(!pending)
        onboardingPending.value = pending
    } catch (throwable: Throwable) {
        // The repository is started even if the block above throws;
        // the failure is then rethrown.
        relayerRepository.start()
        throw throwable
    }
    // Reached only when the try block completes, so start runs exactly once on either path.
    relayerRepository.start()
}
