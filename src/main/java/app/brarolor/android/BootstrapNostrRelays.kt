package app.brarolor.android

import app.brarolor.android.transport.nostr.NostrRelaysRepository

/**
 * Bootstraps the Nostr relay repository and then starts it.
 *
 * `bootstrap()` runs to completion before `start()` is called.
 */
internal suspend fun bootstrapNostrRelays(
    nostrRelaysRepository: NostrRelaysRepository,
) {
    nostrRelaysRepository.bootstrap()
    // If bootstrap throws, start is never reached and the exception propagates.
    nostrRelaysRepository.start()
}
