package app.brarolor.android.identity

/**
 * Resolves the current identity at app start. State machine:
 *  1. `currentIdentityId` populated → load that snapshot.
 *  2. Otherwise, any identity record present → take the first.
 *  3. No loadable snapshot → generate a new identity.
 */
internal class BootstrapAction(
    private val repository: IdentityRepository,
) {
    suspend operator fun invoke(): Identity {
        // With no current pointer, the first listed id is used.
        val currentId = repository.store.loadCurrent()?.value
            ?: repository.store.listIds().firstOrNull()?.value
        if (currentId != null) {
            val snap = repository.store.load(currentId)
            // If the chosen id has no loadable snapshot, no other id is tried and a new identity
            // is generated.
            if (snap != null) {
                // Touch currentIdentityId so the MRU pointer aligns with reality.
                if (repository.store.loadCurrent()?.value != currentId) {
                    repository.store.saveCurrent(currentId)
                }
                val identity = repository.identityFromSnapshot(snap)
                repository._snapshots.value = identity
                repository._currentIdentityId.value = IdentityId(currentId)
                repository.refreshIdentitiesList()
                return identity
            }
        }
        // Fresh-install path.
        return repository.generateNewLocked("")
    }
}
