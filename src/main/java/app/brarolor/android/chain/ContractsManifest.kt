/*
 * Turns a raw manifest into typed releases, dropping any release whose publish time fails to parse
 * and any entry whose network or type string is unknown, then orders the remaining releases
 * newest-first.
 */
package app.brarolor.android.chain

import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Typed view of the contracts manifest.
 */
data class ContractsManifest(
    val version: Int,
    val releases: List<ContractRelease>,
) {
    companion object {
        internal fun fromRaw(raw: RawContractsManifest): ContractsManifest {
            val onlyTyped = raw.releases.mapNotNull { rawRelease ->
                val publishedAt = try {
                    Instant.parse(rawRelease.publishedAt)
                } catch (_: DateTimeParseException) {
                    // A bad timestamp discards the whole release, including all its entries.
                    return@mapNotNull null  // drop malformed releases
                }
                val entries = rawRelease.contracts.mapNotNull { rawEntry ->
                    val n = ContractNetwork.fromWire(rawEntry.network) ?: return@mapNotNull null
                    // An unknown value drops only this entry, so a release can remain with an
                    // empty contracts list.
                    val t = GovernanceType.fromWire(rawEntry.type) ?: return@mapNotNull null
                    ContractEntry(network = n, type = t, id = rawEntry.id)
                }
                ContractRelease(
                    release = rawRelease.release,
                    publishedAt = publishedAt,
                    contracts = entries,
                )
            }
            // Sort newest-first by publish date.
            val sorted = onlyTyped.sortedByDescending { it.publishedAt }
            // ContractsState.binding relies on this order, so its fallback picks the newest
            // release with a match.
            return ContractsManifest(version = raw.version, releases = sorted)
        }
    }
}
