package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/**
 * A directory provider the app follows: its manifest's [url], a [label] for the user, and the
 * operator key pinned for it (null while the user hasn't confirmed it).
 */
@Serializable
data class DiscoverySource(
    val providerId: String,
    val url: String,
    val label: String,
    val pinnedOperatorKeyHex: String? = null,
) {
    companion object {
        /** The setting that points the recommended directory at another provider manifest. */
        const val URL_PROPERTY = "onym.discovery.url"

        /** The setting naming the recommended directory's operator key (hex Ed25519). */
        const val KEY_PROPERTY = "onym.discovery.key"

        /** The recommended directory, with the operator key its manifest must be signed by. */
        val onymDefault: DiscoverySource
            get() = DiscoverySource(
                providerId = "onym:provider:default",
                url = System.getProperty(URL_PROPERTY) ?: "https://discovery.example/provider.json",
                label = "Recommended directory",
                pinnedOperatorKeyHex = System.getProperty(KEY_PROPERTY),
            )
    }
}
