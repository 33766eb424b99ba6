package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/** One catalog a provider publishes; [uri] may be relative to the provider manifest. */
@Serializable
data class CatalogDescriptor(val catalogId: String, val uri: String)
