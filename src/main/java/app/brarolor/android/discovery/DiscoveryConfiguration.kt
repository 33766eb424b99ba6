package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/** The directory providers configured, the recommended one's seed among them. */
@Serializable
data class DiscoveryConfiguration(val sources: List<DiscoverySource> = emptyList())
