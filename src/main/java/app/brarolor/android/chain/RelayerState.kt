package app.brarolor.android.chain

/**
 * The relayers as the app holds them: the user's [configuration], the relayers the signed catalog
 * listed at the last refresh ([known]), and why the last refresh failed, if it did.
 */
data class RelayerState(
    val configuration: RelayerConfiguration = RelayerConfiguration.empty,
    val known: List<RelayerEndpoint> = emptyList(),
    val refreshError: Throwable? = null,
)
