package app.brarolor.android

import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import app.brarolor.android.transport.blossom.BlossomServersRepository

/**
 * Resolve the Blossom server URL the avatar pickers upload to and read
 * from.
 *
 * Prefers the first enrolled endpoint's URL; falls back to an in-code
 * default when none are enrolled.
 */
internal suspend fun resolveBlossomServerUrl(repo: BlossomServersRepository): String {
    // Only the first endpoint is used; an empty list gives the in-code default.
    return repo.currentEndpoints()
        .firstOrNull()
        ?.url
        ?: BlossomServerEndpoint.onymOfficial.url
}
