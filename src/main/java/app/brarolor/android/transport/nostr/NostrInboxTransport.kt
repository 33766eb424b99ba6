/*
 * Keeps one WebSocket per configured relay and carries inbox traffic over them. connect replaces
 * the relay list, closes sockets for relays no longer listed and opens the rest. subscribe stores
 * the inboxes and sends the filter on each open socket, and onOpen sends it on each new one.
 * publish signs an event, sends it to every relay and waits for an OK from any of them, matched by
 * event id through accepted. Incoming events surface on incoming, and each Listener removes and
 * redials its dropped relay.
 */
package app.brarolor.android.transport.nostr

import app.brarolor.android.transport.InboxDelivery
import app.brarolor.android.transport.InboxTransport
import app.brarolor.android.transport.TransportEndpoint
import app.brarolor.android.transport.TransportInboxId
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * [InboxTransport] over Nostr relays (NIP-01) through OkHttp WebSockets. A payload is an event of
 * [KIND] whose `p` tag names the inbox and whose content is the sealed payload, base64; each relay
 * keeps it until the inbox's owner asks. A relay that drops is dialled again after a second.
 */
class NostrInboxTransport(
    private val client: OkHttpClient,
    private val scope: CoroutineScope,
) : InboxTransport {
    private val sockets = ConcurrentHashMap<TransportEndpoint, WebSocket>()
    /**
     * Pending publishes keyed by event id; an entry exists only while its publish call is waiting.
     */
    private val accepted = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    @Volatile private var endpoints: List<TransportEndpoint> = emptyList()

    @Volatile private var inboxes: List<TransportInboxId> = emptyList()

    /**
     * The 256-item buffer lets tryEmit on the socket thread succeed without suspending while
     * collectors catch up; when it is full, tryEmit returns false and that delivery is not
     * emitted.
     */
    private val _incoming = MutableSharedFlow<InboxDelivery>(extraBufferCapacity = 256)
    override val incoming: SharedFlow<InboxDelivery> = _incoming.asSharedFlow()

    override suspend fun connect(endpoints: List<TransportEndpoint>) {
        this.endpoints = endpoints
        sockets.keys.filter { it !in endpoints }.forEach { sockets.remove(it)?.close(1000, null) }
        endpoints.forEach(::socketFor)
    }

    override suspend fun publish(inbox: TransportInboxId, payload: ByteArray): Boolean {
        val event = NostrEvents.signed(KIND, listOf(listOf("p", inbox.value)), Base64.getEncoder().encodeToString(payload))
        val id = event.getValue("id").jsonPrimitive.content
        val ok = CompletableDeferred<Boolean>()
        accepted[id] = ok
        try {
            val message = JsonArray(listOf(JsonPrimitive("EVENT"), event)).toString()
            // Sends to every endpoint and creates sockets on demand; OkHttp's send returns true
            // once the message is queued, so sent counts the relays it was handed to.
            val sent = endpoints.count { socketFor(it).send(message) }
            // True only when at least one relay took the message and some relay answered OK true
            // within five seconds; a timeout yields null, which compares as false.
            return sent > 0 && withTimeoutOrNull(PUBLISH_TIMEOUT_MILLIS) { ok.await() } == true
        } finally {
            accepted.remove(id)
        }
    }

    override fun subscribe(inboxes: List<TransportInboxId>) {
        this.inboxes = inboxes
        sockets.values.forEach(::sendSubscription)
    }

    private fun socketFor(endpoint: TransportEndpoint): WebSocket = sockets.getOrPut(endpoint) {
        client.newWebSocket(Request.Builder().url(endpoint.uri.toString()).build(), Listener(endpoint))
    }

    private fun sendSubscription(socket: WebSocket) {
        // No REQ goes out until subscribe has named at least one inbox; both onOpen and subscribe
        // pass through here.
        if (inboxes.isEmpty()) return
        val filter = JsonObject(mapOf("kinds" to JsonArray(listOf(JsonPrimitive(KIND))), "#p" to JsonArray(inboxes.map { JsonPrimitive(it.value) })))
        // Every REQ uses the same subscription id, so under NIP-01 a relay replaces the earlier
        // filter instead of opening a second subscription.
        socket.send(JsonArray(listOf(JsonPrimitive("REQ"), JsonPrimitive(SUBSCRIPTION), filter)).toString())
    }

    private inner class Listener(private val endpoint: TransportEndpoint) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = sendSubscription(webSocket)

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return
            // An OK completes a waiting publish, found by event id, only when its accepted flag is
            // true. An EVENT's inbox is the value of its first p tag, its content is
            // base64-decoded, and runCatching drops any event that does not parse.
            when (message.getOrNull(0)?.jsonPrimitive?.content) {
                "OK" -> if (message[2].jsonPrimitive.boolean) accepted[message[1].jsonPrimitive.content]?.complete(true)
                "EVENT" -> runCatching {
                    val event = message[2].jsonObject
                    val inbox = event.getValue("tags").jsonArray.map { it.jsonArray }
                        .first { it[0].jsonPrimitive.content == "p" }[1].jsonPrimitive.content
                    _incoming.tryEmit(InboxDelivery(TransportInboxId(inbox), Base64.getDecoder().decode(event.getValue("content").jsonPrimitive.content)))
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            dropped(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)

        /**
         * Forgets a socket the relay ended, and dials the relay again while it is configured. A
         * socket can fail before [socketFor] has stored it, so it is forgotten after the pause.
         */
        private fun dropped(webSocket: WebSocket) {
            scope.launch {
                delay(RECONNECT_DELAY_MILLIS)
                // The two-argument remove deletes the entry only while it still maps to this
                // socket, so a newer socket opened meanwhile by connect is kept.
                sockets.remove(endpoint, webSocket)
                if (endpoint in endpoints) socketFor(endpoint)
            }
        }
    }

    private companion object {
        /** A regular (stored) event kind, so relays keep payloads for inboxes that are offline. */
        const val KIND = 1059
        const val SUBSCRIPTION = "inbox"
        const val PUBLISH_TIMEOUT_MILLIS = 5_000L
        const val RECONNECT_DELAY_MILLIS = 1_000L
    }
}
