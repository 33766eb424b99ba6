package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository

/**
 * In-app block to restore the identity from an existing mnemonic.
 * Delegates directly to
 * [IdentityRepository.restore][app.brarolor.android.identity.IdentityRepository.restore].
 */
internal class RestoreIdentityBlock(
    private val identityRepository: IdentityRepository,
) {
    suspend operator fun invoke(mnemonic: String) {
        // The mnemonic is passed unchanged; any validation or failure comes from restore itself.
        identityRepository.restore(mnemonic)
    }
}
