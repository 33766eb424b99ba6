package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/** A directory provider's manifest: who it is, its operator key and its catalogs, signed by that key. */
@Serializable
data class DiscoveryProviderManifest(
    val providerId: String,
    val profile: String,
    val operatorKey: String,
    val catalogs: List<CatalogDescriptor>,
    val signature: String,
)
