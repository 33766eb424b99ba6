package app.brarolor.android

import app.brarolor.android.chain.RelayerConfiguration
import app.brarolor.android.onboarding.OnboardingGate
import app.brarolor.android.onboarding.OnboardingStore
import app.brarolor.android.transport.blossom.BlossomServersConfiguration
import app.brarolor.android.transport.nostr.NostrRelaysConfiguration
import java.util.concurrent.CancellationException

/**
 * Install-time existing-user signal for the onboarding gate.
 * Pure functions over the transport-configuration `hasUserInteracted` flags
 * plus an identity-interaction flag, with no `Context` so the classifier is
 * unit-testable.
 */
object OnboardingGateProbe {
    /**
     * True if the relayer has endpoints or any of the interaction flags is set.
     */
    fun isExistingUser(
        relayer: RelayerConfiguration,
        nostr: NostrRelaysConfiguration,
        blossom: BlossomServersConfiguration,
        identityInteracted: Boolean = false,
    ): Boolean =
        relayer.hasUserInteracted || relayer.endpoints.isNotEmpty()
            || nostr.hasUserInteracted || blossom.hasUserInteracted
            || identityInteracted

    /**
     * Drive the `OnboardingStore`-backed install-time gate: never onboard a
     * uitest launch, and don't onboard if the gate throws.
     */
    suspend fun resolvePending(
        uiTestMode: Boolean,
        store: OnboardingStore,
        isExistingUser: suspend () -> Boolean,
    ): Boolean {
        // This check comes before the store, so a UI-test launch never consults onboarding state.
        if (uiTestMode) return false
        return try {
            // The existing-user probe is handed over uncalled, and the gate decides whether to run
            // it.
            OnboardingGate.shouldOnboard(store, isExistingUser)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure, from the store or the probe, results in no onboarding instead of
            // propagating.
            false
        }
    }
}
