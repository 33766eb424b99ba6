package app.brarolor.android

import app.brarolor.android.discovery.DiscoveryRepository

/** Pins the recommended directory provider unless it is pinned already. */
internal class RecommendedDirectoryPinner(private val repository: DiscoveryRepository) {
    /** Whether it is pinned afterwards; a failed fetch or a wrong key is thrown. */
    suspend fun pinIfUnpinned(): Boolean {
        if (isDefaultSourcePinned(repository) == false) acceptDefaultSource(repository)
        return isDefaultSourcePinned(repository) == true
    }
}
