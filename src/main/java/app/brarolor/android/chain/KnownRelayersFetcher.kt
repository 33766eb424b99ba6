/*
 * Declares a suspendable source that returns a list of relayer endpoints.
 */
package app.brarolor.android.chain

interface KnownRelayersFetcher {
    suspend fun fetch(): List<RelayerEndpoint>
}
