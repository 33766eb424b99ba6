/*
 * Wipes the current identity from the store, then clears the published state and refreshes the
 * list.
 */
package app.brarolor.android.identity

internal class WipeCoroutine(
    private val repository: IdentityRepository,
) {
    suspend operator fun invoke() {
        // With no current id, nothing is wiped.
        val id = repository.store.loadCurrent()
        // Side-car cleanup BEFORE the keystore entry goes away.
        id?.let { previous ->
            repository.removalListeners.forEach { it(previous) }
            repository.store.wipe(previous)
        }
        repository._snapshots.value = null
        repository._currentIdentityId.value = null
        repository.refreshIdentitiesList()
    }
}
