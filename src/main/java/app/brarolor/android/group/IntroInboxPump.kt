package app.brarolor.android.group

import app.brarolor.android.introInboxId
import app.brarolor.android.transport.InboxTransport
import app.brarolor.android.transport.TransportInboxId
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Takes the join requests that arrive in the intro inboxes of the live intro keys into [store]:
 * [introInboxes] holds those inboxes for the transport to receive, and a request is kept once,
 * by an id drawn from its sealed bytes, so a relay's repeat of it is dropped.
 */
class IntroInboxPump(
    private val transport: InboxTransport,
    private val store: IntroRequestStore,
    private val introInboxes: MutableStateFlow<List<TransportInboxId>>,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Follows [keys]; suspends until cancelled. */
    suspend fun runFanout(keys: Flow<List<IntroKeyEntry>>) = coroutineScope {
        val live = MutableStateFlow<Map<String, IntroKeyEntry>>(emptyMap())
        launch {
            transport.incoming.collect { delivery ->
                live.value[delivery.inbox.value]?.let { runCatching { receive(it, delivery.payload) } }
            }
        }
        keys.collect { entries ->
            val liveEntries = entries.filterNot { it.revoked }
            live.value = liveEntries.associateBy { introInboxId(it.introPublicKey).value }
            introInboxes.value = liveEntries.map { introInboxId(it.introPublicKey) }
        }
    }

    /** Keeps [sealed], which came in on [entry]'s inbox; false when it was had before. */
    suspend fun receive(entry: IntroKeyEntry, sealed: ByteArray): Boolean =
        store.record(IntroRequest(requestIdOf(sealed), entry.introPublicKey, sealed, Instant.ofEpochMilli(clock())))

    companion object {
        fun requestIdOf(sealed: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(sealed).copyOf(16).toHexLower()
    }
}
