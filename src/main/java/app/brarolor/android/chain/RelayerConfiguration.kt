package app.brarolor.android.chain

import kotlinx.serialization.Serializable
import kotlin.random.Random

/**
 * The signer's current relayer view, persisted as JSON via @Serializable.
 */
@Serializable
data class RelayerConfiguration(
    val endpoints: List<RelayerEndpoint> = emptyList(),
    val primaryUrl: String? = null,
    val strategy: RelayerStrategy = RelayerStrategy.RANDOM,
    /**
     * Whether the user has customised this config (added / removed /
     * re-ranked relayers, switched strategy).
     */
    val hasUserInteracted: Boolean = true,
) {
    /**
     * Pick one URL for a request, honoring [strategy]. Returns `null`
     * when [endpoints] is empty.
     */
    fun selectUrl(random: Random = Random.Default): String? = when {
        // Checked first because `random()` and `first()` below both throw on an empty list.
        endpoints.isEmpty() -> null
        else -> when (strategy) {
            RelayerStrategy.PRIMARY -> {
                val target = primaryUrl
                when {
                    // A null primary, or one no longer listed among the endpoints, falls back to
                    // the first endpoint.
                    target != null && endpoints.any { it.url == target } -> target
                    else -> endpoints.first().url
                }
            }
            // Exhaustiveness: explicit `RANDOM` branch makes future
            // strategies fail compilation rather than silently falling back.
            RelayerStrategy.RANDOM -> endpoints.random(random).url
        }
    }

    /**
     * Unlike the constructor default, `empty` marks the config as not user-customised.
     */
    companion object {
        /** Empty sentinel configuration. */
        val empty: RelayerConfiguration = RelayerConfiguration(
            endpoints = emptyList(),
            primaryUrl = null,
            strategy = RelayerStrategy.RANDOM,
            hasUserInteracted = false,
        )
    }
}
