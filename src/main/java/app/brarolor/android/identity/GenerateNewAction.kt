package app.brarolor.android.identity

/**
 * Mints a brand-new identity with an empty display name.
 */
internal class GenerateNewAction(
    private val repository: IdentityRepository,
) {
    /**
     * This is the same call as the bootstrap fresh-install path.
     */
    suspend operator fun invoke(): Identity =
        repository.generateNewLocked(displayName = "")
}
