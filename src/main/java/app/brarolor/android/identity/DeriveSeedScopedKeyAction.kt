package app.brarolor.android.identity

import app.brarolor.android.foundation.Bip39

/**
 * Derives a seed-scoped secret from the current identity's BIP-39
 * mnemonic via HKDF-SHA256. The `info` string is the per-purpose
 * disambiguator. Produces a byte-equal output to
 * [DeriveSeedScopedKeysAction] for the same `info` string.
 *
 * Throws:
 *  - [IdentityError.SeedScopeNotPermitted] if `info` doesn't start
 *    with one of [IdentityRepository.allowedSeedScopedInfoPrefixes]
 *  - [IdentityError.IdentityNotLoaded] if no current identity
 *  - [IdentityError.NoRecoveryPhrase] if the current snapshot has
 *    no entropy
 */
internal class DeriveSeedScopedKeyAction(
    private val repository: IdentityRepository,
    private val info: String,
) {
    suspend operator fun invoke(): ByteArray {
        // The prefix check runs before any store access, so a disallowed `info` fails even when no
        // identity is loaded.
        if (IdentityRepository.allowedSeedScopedInfoPrefixes.none(info::startsWith)) {
            throw IdentityError.SeedScopeNotPermitted(info)
        }
        val currentId = repository.store.loadCurrent() ?: throw IdentityError.IdentityNotLoaded
        val snapshot = repository.store.load(currentId) ?: throw IdentityError.IdentityNotLoaded
        val entropy = snapshot.entropy ?: throw IdentityError.NoRecoveryPhrase
        // The key comes from the BIP-39 seed of the mnemonic, not from the raw entropy.
        val mnemonic = Bip39.mnemonicFromEntropy(entropy)
        val seed = Bip39.seedFromMnemonic(mnemonic)
        // The salt, UTF-8 encoding and 32-byte size must match the batch variant for its output to
        // stay byte-equal.
        return try {
            Bip39.hkdfSha256(
                ikm = seed,
                salt = "app.brarolor.bip39".toByteArray(Charsets.UTF_8),
                info = info.toByteArray(Charsets.UTF_8),
                outputSize = 32,
            )
        } finally {
            // Wipe the seed once the key has been derived.
            java.util.Arrays.fill(seed, 0.toByte())
        }
    }
}
