package app.brarolor.android.transport.blossom

/**
 * Persistence seam for the Blossom server list.
 */
interface BlossomServersSelectionStore {
    /**
     * A null result stays distinct from a stored empty configuration.
     */
    suspend fun load(): BlossomServersConfiguration?
    suspend fun save(config: BlossomServersConfiguration)
}
