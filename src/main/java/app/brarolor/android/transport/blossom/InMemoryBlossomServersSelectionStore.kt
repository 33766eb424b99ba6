/*
 * Holds one configuration that load returns and save replaces whole, starting from the given
 * initial value; nothing persists beyond the process.
 */
package app.brarolor.android.transport.blossom

/**
 * Process-local [BlossomServersSelectionStore]. Keeps the configuration
 * in memory only.
 */
class InMemoryBlossomServersSelectionStore(
    initial: BlossomServersConfiguration = BlossomServersConfiguration.empty,
) : BlossomServersSelectionStore {
    /**
     * Volatile lets a save on one thread be seen by later loads on other threads.
     */
    @Volatile
    private var snapshot: BlossomServersConfiguration = initial

    override suspend fun load(): BlossomServersConfiguration = snapshot

    override suspend fun save(config: BlossomServersConfiguration) {
        snapshot = config
    }
}
