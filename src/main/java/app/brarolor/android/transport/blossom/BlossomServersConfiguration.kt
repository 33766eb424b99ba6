package app.brarolor.android.transport.blossom

import kotlinx.serialization.Serializable

/**
 * Ordered endpoints plus a flag recording whether the user has
 * interacted with the list.
 */
@Serializable
data class BlossomServersConfiguration(
    val endpoints: List<BlossomServerEndpoint> = emptyList(),
    val hasUserInteracted: Boolean = false,
) {
    companion object {
        /**
         * Has no endpoints, unlike seed. Both presets leave hasUserInteracted false, which is also
         * the constructor default.
         */
        val empty: BlossomServersConfiguration = BlossomServersConfiguration()

        /**
         * Single Onym-official Blossom server pre-seeded into `endpoints`,
         * with `hasUserInteracted` left `false`.
         */
        internal val seed: BlossomServersConfiguration = BlossomServersConfiguration(
            endpoints = listOf(BlossomServerEndpoint.onymOfficial),
            hasUserInteracted = false,
        )
    }
}
