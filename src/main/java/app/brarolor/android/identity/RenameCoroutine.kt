package app.brarolor.android.identity

/**
 * Renames one stored identity by id; the current identity is not consulted.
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
        repository.store.save(id, existing.copy(name = trimmed))
        repository.refreshIdentitiesList()
    }
}
