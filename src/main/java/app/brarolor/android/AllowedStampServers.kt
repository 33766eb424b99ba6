package app.brarolor.android

import app.brarolor.android.transport.blossom.BlossomServersRepository

/**
 * Allowed-stamp-server URLs: the URL of every currently configured
 * Blossom server.
 */
internal class AllowedStampServers(private val blossomServersRepository: BlossomServersRepository) {
    /**
     * Keeps the repository's order and duplicates; no configured servers gives an empty list.
     */
    suspend operator fun invoke(): List<String> =
        blossomServersRepository.currentEndpoints().map { it.url }
}
