/*
 * Suspending interface for loading and saving the whole relay configuration as one value.
 */
package app.brarolor.android.transport.nostr

public interface NostrRelaysSelectionStore {
    public suspend fun load(): NostrRelaysConfiguration
    public suspend fun save(config: NostrRelaysConfiguration)
}
