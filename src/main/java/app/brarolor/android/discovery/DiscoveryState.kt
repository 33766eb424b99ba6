package app.brarolor.android.discovery

/**
 * Discovery as the app knows it: the configured providers, the ones followed ([sources]: those
 * with a pinned key), and the entries their accepted catalog snapshots list.
 */
data class DiscoveryState(
    val configuration: DiscoveryConfiguration = DiscoveryConfiguration(),
    val entries: List<AttributedCatalogEntry> = emptyList(),
) {
    val sources: List<DiscoverySource> get() = configuration.sources.filter { it.pinnedOperatorKeyHex != null }
}
