package app.brarolor.android

import app.brarolor.android.discovery.DiscoveryRepository
import app.brarolor.android.discovery.DiscoverySource

/**
 * Is the default discovery source already pinned to a signer public key?
 *
 * Reports whether the seeded default source has a pinned operator key:
 *  - `true`  — seed present AND signer-pinned
 *  - `false` — seed present but unpinned
 *  - `null`  — no seeded default source in the configuration
 */
internal suspend fun isDefaultSourcePinned(repo: DiscoveryRepository): Boolean? {
    // Load persisted state BEFORE inspecting it so the snapshot reflects
    // what is stored rather than the pre-bootstrap state.
    repo.bootstrap()
    val snap = repo.snapshots.value
    // Matches on providerId rather than URL; firstOrNull makes a missing seed yield null instead
    // of throwing.
    val seed = snap.configuration.sources.firstOrNull {
        it.providerId == DiscoverySource.onymDefault.providerId
    }
    // A null seed short-circuits to null; otherwise the answer is only whether a key hex is
    // present.
    return seed?.let { it.pinnedOperatorKeyHex != null }
}
