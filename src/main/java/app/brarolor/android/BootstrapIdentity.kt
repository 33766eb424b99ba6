package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository

/**
 * Bootstraps the identity repository. Failures are silently ignored:
 * the app still works, the identity repo just stays empty.
 */
internal suspend fun bootstrapIdentity(identityRepository: IdentityRepository) {
    // bootstrap()'s result is discarded, so any exception from it stops here.
    runCatching { identityRepository.bootstrap() }
}
