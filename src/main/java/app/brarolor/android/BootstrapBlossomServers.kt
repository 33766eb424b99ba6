/*
 * Bootstraps the Blossom server repository by delegating to its bootstrap call.
 */
package app.brarolor.android

import app.brarolor.android.transport.blossom.BlossomServersRepository

internal suspend fun bootstrapBlossomServers(
    blossomServersRepository: BlossomServersRepository,
) {
    blossomServersRepository.bootstrap()
}
