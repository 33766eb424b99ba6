/*
 * Makes a stored identity current, saving the choice before updating the repository's published
 * snapshot and id.
 */
package app.brarolor.android.identity

internal class SelectCoroutine(
    private val repository: IdentityRepository,
    private val id: IdentityId,
) {
    suspend operator fun invoke() {
        // If the id is already current, this returns without publishing anything again.
        if (repository.store.loadCurrent() == id) return
        val snapshot = repository.store.load(id)
            ?: throw IdentityError.IdentityNotLoaded
        repository.store.saveCurrent(id)
        repository._snapshots.value = repository.identityFromSnapshot(snapshot)
        repository._currentIdentityId.value = id
    }
}
