package app.brarolor.android.chain

import java.time.Instant

/**
 * One release in the manifest. Typed counterpart of
 * [RawContractRelease]. Releases arrive sorted newest-first by
 * [ContractsManifest.fromRaw].
 */
data class ContractRelease(
    val release: String,
    val publishedAt: Instant,
    val contracts: List<ContractEntry>,
)
