package app.brarolor.android.chain

import kotlinx.serialization.Serializable

/** Top-level shape of the known relayers document. */
@Serializable
data class KnownRelayersDocument(
    val version: Int,
    val relayers: List<@Serializable(with = RelayerEndpointSerializer::class) RelayerEndpoint>,
)
