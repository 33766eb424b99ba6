/*
 * Serializable record of three required strings: network, type and id.
 */
package app.brarolor.android.chain

import kotlinx.serialization.Serializable

@Serializable
internal data class RawContractEntry(
    val network: String,
    val type: String,
    val id: String,
)
