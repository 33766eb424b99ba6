package app.brarolor.android.discovery

/**
 * What Settings reads of discovery: the sources the user follows and the entries they list. The
 * discovery part fills it; until then `AppDependencies.discovery` is null.
 */
data class DiscoveryState(
    val sources: List<SourceAttribution> = emptyList(),
    val entries: List<AttributedCatalogEntry> = emptyList(),
)
