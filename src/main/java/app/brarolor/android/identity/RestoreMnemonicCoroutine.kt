package app.brarolor.android.identity

import app.brarolor.android.foundation.Bip39
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Restore path: validate mnemonic, reuse a stored snapshot for the derived id or create one if none exists. */
internal class RestoreMnemonicCoroutine(
    private val mnemonic: String,
    private val repository: IdentityRepository,
) {
    suspend operator fun invoke(): Identity {
        val entropy = Bip39.entropyFromMnemonic(mnemonic) ?: throw IdentityError.InvalidMnemonic
        // NonCancellable keeps the wipe, save and current-id update from stopping halfway if the
        // caller is cancelled.
        return withContext(NonCancellable) {
            val oldId = repository.store.loadCurrent()
            val newId = IdentityId.derivedFromEntropy(entropy)
            val existing = repository.store.load(newId)

            // Mnemonic-change path. Wipe side-car first (cascade), then the
            // keystore entry — matches `IdentityRepository.wipe()`'s ordering.
            // Restoring the mnemonic of the current identity removes nothing; only a different
            // derived id wipes the old one.
            if (oldId != null && oldId != newId) {
                repository.removalListeners.forEach { it(oldId) }
                repository.store.wipe(oldId)
            }

            val snapshot = if (existing != null) {
                existing
            } else {
                // A newly created identity starts with an empty name; an existing snapshot keeps
                // its stored name.
                val fresh = repository.snapshotFromEntropy(entropy, name = "")
                repository.store.save(newId, fresh)
                fresh
            }
            repository.store.saveCurrent(newId)
            val result = repository.identityFromSnapshot(snapshot)
            repository._snapshots.value = result
            repository._currentIdentityId.value = newId
            repository.refreshIdentitiesList()
            result
        }
    }
}
