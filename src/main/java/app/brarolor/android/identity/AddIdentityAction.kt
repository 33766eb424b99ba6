package app.brarolor.android.identity

import app.brarolor.android.foundation.Bip39

/**
 * Adds an identity either by generating a fresh mnemonic
 * (`restoreMnemonic = null`) or by importing one from a recovery
 * phrase. If the derived id is already stored, the existing record
 * becomes current rather than being clobbered.
 *
 * Throws [IdentityError.InvalidMnemonic] if the phrase can't be
 * decoded.
 */
internal class AddIdentityAction(
    private val repository: IdentityRepository,
    private val restoreMnemonic: String?,
    private val name: String,
) {
    /**
     * Both branches reduce to entropy first, so the id is always derived the same way for
     * generated and imported phrases.
     */
    suspend operator fun invoke(): IdentityId {
        val id: String
        val entropy: ByteArray
        if (restoreMnemonic != null) {
            entropy = Bip39.entropyFromMnemonic(restoreMnemonic)
                ?: throw IdentityError.InvalidMnemonic
            id = IdentityId.derivedFromEntropy(entropy).value
        } else {
            val mnemonic = Bip39.generateMnemonic()
            // The generated phrase is decoded back to entropy, so it takes the same path as an
            // imported one.
            entropy = Bip39.entropyFromMnemonic(mnemonic)
                ?: throw IdentityError.InvalidMnemonic
            id = IdentityId.derivedFromEntropy(entropy).value
        }

        // Idempotency: re-adding an existing identity becomes a
        // "switch to", not a clobber.
        val existing = repository.store.load(id)
        // The stored record is kept as is, and the `name` argument is ignored on this path.
        if (existing != null) {
            repository.store.saveCurrent(id)
            repository._snapshots.value = repository.identityFromSnapshot(existing)
            repository._currentIdentityId.value = IdentityId(id)
            repository.refreshIdentitiesList()
            return IdentityId(id)
        }

        // The display name is only resolved for a new record.
        val resolvedName = repository.resolveDisplayName(name)
        val snapshot = repository.snapshotFromEntropy(entropy, resolvedName)
        // The record is saved before the current pointer, so that pointer never names an id with
        // no stored record.
        repository.store.save(id, snapshot)
        repository.store.saveCurrent(id)
        repository._snapshots.value = repository.identityFromSnapshot(snapshot)
        repository._currentIdentityId.value = IdentityId(id)
        repository.refreshIdentitiesList()
        return IdentityId(id)
    }
}
