package app.brarolor.android.discovery

/**
 * Manifest with its verified catalogs and operator key.
 */
data class VerifiedProviderManifest(
    val manifest: DiscoveryProviderManifest,
    val operatorKeyHex: String,
    val catalogs: List<CatalogDescriptor>,
    val skippedCatalogIndexes: List<Int>,
    val audienceSkippedCatalogIndexes: List<Int> = emptyList()
)
