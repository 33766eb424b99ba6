/*
 * Starts the Blossom server repository by delegating to its start call.
 */
package app.brarolor.android

import app.brarolor.android.transport.blossom.BlossomServersRepository

internal suspend fun startBlossomServers(
    blossomServersRepository: BlossomServersRepository,
) {
    blossomServersRepository.start()
}
