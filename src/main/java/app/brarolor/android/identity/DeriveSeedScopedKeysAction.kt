package app.brarolor.android.identity

import app.brarolor.android.foundation.Bip39

/**
 * Batch variant of [DeriveSeedScopedKeyAction] — derives N keys
 * from the same BIP-39 seed in arrival order. Byte-equal output to
 * N single [DeriveSeedScopedKeyAction] invocations for the same
 * `infos`. Order is preserved: index `i` of the result
 * corresponds to `infos[i]`.
 */
internal class DeriveSeedScopedKeysAction(
    private val repository: IdentityRepository,
    private val infos: List<String>,
) {
    suspend operator fun invoke(): List<ByteArray> {
        // Every `info` is checked before loading, so one bad entry fails the whole batch and no
        // key is produced.
        for (info in infos) {
            if (IdentityRepository.allowedSeedScopedInfoPrefixes.none(info::startsWith)) {
                throw IdentityError.SeedScopeNotPermitted(info)
            }
        }
        // An empty `infos` list still needs a loaded identity.
        val currentId = repository.store.loadCurrent()
            ?: throw IdentityError.IdentityNotLoaded
        val snapshot = repository.store.load(currentId)
            ?: throw IdentityError.IdentityNotLoaded
        val entropy = snapshot.entropy ?: throw IdentityError.NoRecoveryPhrase
        val mnemonic = Bip39.mnemonicFromEntropy(entropy)
        val seed = Bip39.seedFromMnemonic(mnemonic)
        return try {
            // The salt, encoding and output size must stay identical to the single-key action for
            // its output to stay byte-equal.
            infos.map { info ->
                Bip39.hkdfSha256(
                    ikm = seed,
                    salt = "app.brarolor.bip39".toByteArray(Charsets.UTF_8),
                    info = info.toByteArray(Charsets.UTF_8),
                    outputSize = 32,
                )
            }
        } finally {
            // Wipe the seed once all keys have been derived.
            java.util.Arrays.fill(seed, 0.toByte())
        }
    }
}
