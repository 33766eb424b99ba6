/*
 * Contract for an intro key store: suspend lookup, save, revoke and per-owner delete calls, plus a
 * StateFlow that exposes the list of entries.
 */
package app.brarolor.android.group

import kotlinx.coroutines.flow.StateFlow

/**
 * Owner-keyed store of intro keys.
 */
interface IntroKeyStore {
    val entriesFlow: StateFlow<List<IntroKeyEntry>>

    suspend fun listForOwner(ownerIdentityId: String): List<IntroKeyEntry>

    /**
     * Returns a Set, so keys that repeat across entries come back only once.
     */
    suspend fun allLivePublicKeysHex(): Set<String>

    suspend fun find(introPublicKey: ByteArray): IntroKeyEntry?

    suspend fun save(entry: IntroKeyEntry)

    suspend fun revoke(introPublicKey: ByteArray)

    suspend fun deleteForOwner(ownerIdentityId: String): Int
}
