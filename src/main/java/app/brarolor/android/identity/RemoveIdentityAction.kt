package app.brarolor.android.identity

/**
 * Removes an identity. Wipes its stored records and, when the
 * identity was current, promotes the next remaining one.
 * Registered removal listeners fire before the wipe.
 */
internal class RemoveIdentityAction(
    private val repository: IdentityRepository,
    private val id: IdentityId,
) {
    suspend operator fun invoke() {
        // An unknown id does nothing: no listener fires and the list is not refreshed.
        if (id !in repository.store.listIds()) return
        // Listeners fire before the wipe.
        for (listener in repository.removalListeners) listener(id)
        // Whether the id was current is read before the wipe.
        val wasActive = repository.store.loadCurrent() == id
        repository.store.wipe(id.value)
        if (wasActive) {
            val next = repository.store.listIds().firstOrNull()?.value
            if (next != null) {
                repository.store.saveCurrent(next)
                // The `!!` assumes every listed id has a loadable record; otherwise this throws
                // after the wipe has already happened.
                val snap = repository.store.load(next)!!
                repository._snapshots.value = repository.identityFromSnapshot(snap)
                repository._currentIdentityId.value = IdentityId(next)
            } else {
                repository._snapshots.value = null
                repository._currentIdentityId.value = null
            }
        }
        // The list is refreshed whether or not the removed id was current.
        repository.refreshIdentitiesList()
    }
}
