/*
 * Reads the current identity id from the repository's store, which may be null.
 */
package app.brarolor.android.identity

internal class CurrentIdentityIdCoroutine(
    private val repository: IdentityRepository,
) {
    suspend operator fun invoke(): IdentityId? = repository.store.loadCurrent()
}
