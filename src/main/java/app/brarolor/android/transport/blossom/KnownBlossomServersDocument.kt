package app.brarolor.android.transport.blossom

import kotlinx.serialization.Serializable

/**
 * Decoded catalog of known Blossom servers: a format version plus
 * the listed server endpoints.
 */
@Serializable
public data class KnownBlossomServersDocument(
    val version: Int,
    val servers: List<BlossomServerEndpoint>,
)
