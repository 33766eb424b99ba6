package app.brarolor.android.transport.nostr

import kotlinx.serialization.Serializable

/**
 * One configured Nostr relay. `isDefault` marks the relay the transport
 * defaults to.
 */
@Serializable
public data class NostrRelayEndpoint(
    public val url: String,
    public val name: String,
    public val isDefault: Boolean = false,
) {
    /**
     * custom never sets isDefault, so onymOfficial is the only default defined here; every custom
     * entry shares the name "Custom", leaving url to tell them apart.
     */
    public companion object {
        /** The official relay, used as the default. */
        public val onymOfficial: NostrRelayEndpoint = NostrRelayEndpoint(
            url = "wss://relay.example",
            name = "Official Relay",
            isDefault = true,
        )

        /** A user-added relay. */
        public fun custom(url: String): NostrRelayEndpoint =
            NostrRelayEndpoint(url = url, name = "Custom", isDefault = false)
    }
}
