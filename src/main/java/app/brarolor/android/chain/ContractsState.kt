package app.brarolor.android.chain

/**
 * Snapshot of the manifest plus the user's per-key pin selections.
 */
data class ContractsState(
    val manifest: ContractsManifest?,
    val selections: Map<AnchorSelectionKey, String>,
) {
    /**
     * Returns [AnchorBinding] for the given key, picking the user's pinned
     * release if [selections] has one that still resolves to an entry; else
     * picks the first release in the manifest that publishes a contract for
     * `key.network × key.type`. Returns `null` if there is no manifest or no
     * release publishes a contract for that key.
     */
    fun binding(forKey: AnchorSelectionKey): AnchorBinding? {
        // No manifest means no binding, even when a pin exists for this key.
        val mf = manifest ?: return null
        // User pin wins if it still resolves to an entry.
        val pinned = selections[forKey]
        if (pinned != null) {
            // Matches by release tag; if tags repeat, the first in newest-first order wins.
            val release = mf.releases.firstOrNull { it.release == pinned }
            val entry = release?.contracts?.firstOrNull {
                it.network == forKey.network && it.type == forKey.type
            }
            // A pin naming a release that lacks this network and type is ignored here, not removed
            // from selections.
            if (release != null && entry != null) {
                return AnchorBinding(
                    network = forKey.network,
                    type = forKey.type,
                    contractId = entry.id,
                    releaseTag = release.release,
                )
            }
            // Pinned release disappeared / no entry for this key → fall through.
        }
        // Walk the releases in order for the first match.
        for (release in mf.releases) {
            // Releases are newest-first, so without a usable pin the newest release publishing
            // this key is chosen.
            val entry = release.contracts.firstOrNull {
                it.network == forKey.network && it.type == forKey.type
            }
            if (entry != null) {
                return AnchorBinding(
                    network = forKey.network,
                    type = forKey.type,
                    contractId = entry.id,
                    releaseTag = release.release,
                )
            }
        }
        return null
    }
}
