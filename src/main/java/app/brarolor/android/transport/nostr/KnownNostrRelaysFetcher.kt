package app.brarolor.android.transport.nostr

/** Source of the relays that the app knows of, offered before the user picks their own. */
interface KnownNostrRelaysFetcher {
    suspend fun fetch(): List<NostrRelayEndpoint>
}
