package app.brarolor.android.identity

/**
 * Renames one stored identity by id; when it is the current one, its snapshot takes the new name too.
 */
internal class RenameCoroutine(
    private val newName: String,
    private val repository: IdentityRepository,
    private val id: IdentityId,
) {
    suspend operator fun invoke() {
        val trimmed = newName.trim()
        // Blank input is ignored; names are always stored trimmed.
        if (trimmed.isEmpty()) return
        val existing = repository.store.load(id) ?: throw IdentityError.IdentityNotLoaded
        if (existing.name == trimmed) return
        val renamed = existing.copy(name = trimmed)
        repository.store.save(id, renamed)
        if (repository._snapshots.value?.id == id) repository._snapshots.value = repository.identityFromSnapshot(renamed)
        repository.refreshIdentitiesList()
    }
}
