package app.brarolor.android.transport.nostr

import kotlinx.serialization.Serializable

@Serializable
public data class NostrRelaysConfiguration(
    public val endpoints: List<NostrRelayEndpoint> = emptyList(),
    /** Whether the user has changed this configuration. */
    public val hasUserInteracted: Boolean = false,
) {
    public companion object {
        /**
         * empty has no relays while seed holds the official relay; both report hasUserInteracted
         * false, so neither counts as a user choice.
         */
        public val empty: NostrRelaysConfiguration = NostrRelaysConfiguration()

        /** Default holding only the official relay, not yet touched by the user. */
        public val seed: NostrRelaysConfiguration = NostrRelaysConfiguration(
            endpoints = listOf(NostrRelayEndpoint.onymOfficial),
            hasUserInteracted = false,
        )
    }
}
