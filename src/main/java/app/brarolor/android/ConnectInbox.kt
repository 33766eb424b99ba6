package app.brarolor.android

import app.brarolor.android.transport.InboxTransport
import app.brarolor.android.transport.TransportEndpoint
import app.brarolor.android.transport.nostr.NostrRelaysRepository
import java.net.URI

/**
 * Connects [inboxTransport] to the persisted Nostr-relay endpoint set.
 * No-op if no endpoints are configured.
 *
 * Failures while building the endpoints or during `connect()` are
 * swallowed; failures in `bootstrap()` propagate.
 */
internal suspend fun connectInbox(
    nostrRelaysRepository: NostrRelaysRepository,
    inboxTransport: InboxTransport,
) {
    // bootstrap() runs outside runCatching, so its failure propagates before any endpoint is read.
    nostrRelaysRepository.bootstrap()
    val endpoints = nostrRelaysRepository.currentEndpoints()
    if (endpoints.isEmpty()) return
    // A malformed relay URL makes URI() throw inside this block, so it is dropped along with
    // connect() failures.
    runCatching {
        inboxTransport.connect(
            endpoints.map { TransportEndpoint(URI(it.url)) },
        )
    }
}
