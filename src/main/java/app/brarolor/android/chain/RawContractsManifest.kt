/*
 * Serializable root with an integer version; absent releases decode as an empty list.
 */
package app.brarolor.android.chain

import kotlinx.serialization.Serializable

@Serializable
internal data class RawContractsManifest(
    val version: Int,
    val releases: List<RawContractRelease> = emptyList(),
)
