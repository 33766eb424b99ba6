/*
 * Serializable release with release and publishedAt strings; an absent contracts field decodes as
 * empty.
 */
package app.brarolor.android.chain

import kotlinx.serialization.Serializable

@Serializable
internal data class RawContractRelease(
    val release: String,
    val publishedAt: String,
    val contracts: List<RawContractEntry> = emptyList(),
)
