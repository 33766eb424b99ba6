package app.brarolor.android.backup

/**
 * Derives seed-scoped keys on demand, so backup key derivation (via [BackupKeys]) doesn't
 * depend on the identity layer directly.
 */
interface BackupSeedDeriving {
    /** A seed-scoped key derived for `info`. */
    suspend fun deriveSeedScopedKey(info: String): ByteArray

    /** Derives a key for each of [infos], in order. */
    suspend fun deriveSeedScopedKeys(infos: List<String>): List<ByteArray> =
        infos.map { deriveSeedScopedKey(it) }
}
