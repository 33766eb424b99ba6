package app.brarolor.android.backup

import app.brarolor.android.identity.IdentityRepository

/** Bridges the backup engine's [BackupSeedDeriving] to the live [IdentityRepository],
 *  which derives the per-purpose keys. */
class IdentitySeedDeriving(
    private val identityRepository: IdentityRepository,
) : BackupSeedDeriving {
    override suspend fun deriveSeedScopedKey(info: String): ByteArray =
        identityRepository.deriveSeedScopedKey(info)

    /**
     * The whole info list goes to the repository in one call, not one derivation per key.
     */
    override suspend fun deriveSeedScopedKeys(infos: List<String>): List<ByteArray> =
        identityRepository.deriveSeedScopedKeys(infos)
}
