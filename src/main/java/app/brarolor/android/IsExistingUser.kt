/*
 * Returns whether the user counts as existing: false whenever the harness drives onboarding,
 * otherwise OnboardingGateProbe.isExistingUser decides from the current Relayer configuration,
 * stored Nostr relays, Blossom snapshot and identity check.
 */
package app.brarolor.android

import app.brarolor.android.chain.RelayerRepository
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.transport.blossom.BlossomServersRepository
import app.brarolor.android.transport.nostr.DataStoreNostrRelaysSelectionStore

internal suspend fun isExistingUser(
    onboardingDrivenByHarness: Boolean,
    relayerRepository: RelayerRepository,
    nostrRelaysStore: DataStoreNostrRelaysSelectionStore,
    blossomServersRepository: BlossomServersRepository,
    identityRepository: IdentityRepository,
): Boolean {
    // When the harness drives onboarding, the user is never treated
    // as existing.
    if (onboardingDrivenByHarness) return false
    val relayerSelection = relayerRepository.snapshots.value.configuration
    val nostrRelays = nostrRelaysStore.load()
    val blossom = blossomServersRepository.snapshots.value
    // A throwing identity check counts as false, so the probe still runs with the other inputs.
    val hasIdentities = runCatching {
        identityRepository.hasNamedOrMultipleIdentities()
    }.getOrDefault(false)
    return OnboardingGateProbe.isExistingUser(
        relayerSelection,
        nostrRelays,
        blossom,
        hasIdentities,
    )
}
