package app.brarolor.android

import app.brarolor.android.discovery.DiscoveryRepository
import app.brarolor.android.discovery.DiscoverySource

/**
 * Acceptance path: registers the recommended default source.
 *
 * Lookup flow:
 *   1. Find the seeded default source among the repository's current
 *      sources.
 *   2. Fetch it again through [DiscoveryRepository.addSource] using the
 *      seed's URL.
 *   3. Commit with the seed's label.
 *
 * Throws `IllegalStateException` if the fetch comes back pointing at a
 * different provider, and `NoSuchElementException` if no seeded default
 * source exists. Propagates [DiscoveryRepository.addSource] /
 * [DiscoveryRepository.confirmAddSource] failures as-is.
 */
internal suspend fun acceptDefaultSource(repo: DiscoveryRepository) {
    // first() throws NoSuchElementException when no seed exists, before any fetch is made.
    val seed = repo.snapshots.value.configuration.sources.first {
        it.providerId == DiscoverySource.onymDefault.providerId
    }
    // The fetched result is only pending here; nothing is stored until confirmAddSource runs.
    val pending = repo.addSource(seed.url)
    // A different fetched providerId means the seed's URL now serves a
    // different identity; refuse to commit it.
    if (pending.manifest.providerId != seed.providerId) {
        // error() throws IllegalStateException, so the pending source is never confirmed.
        error("recommended-accept pin fetched a different provider (${pending.manifest.providerId})")
    }
    // The label comes from the seed, not the fetched manifest.
    repo.confirmAddSource(pending, seed.label)
}
