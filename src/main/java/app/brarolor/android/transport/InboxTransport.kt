package app.brarolor.android.transport

import kotlinx.coroutines.flow.Flow

/** Carries sealed payloads to inboxes and brings in those of the inboxes subscribed to. */
interface InboxTransport {
    /** Speaks to [endpoints] from now on, in place of any earlier ones. */
    suspend fun connect(endpoints: List<TransportEndpoint>)

    /** Publishes [payload] to [inbox]; true when at least one relay accepted it. */
    suspend fun publish(inbox: TransportInboxId, payload: ByteArray): Boolean

    /** Receives for [inboxes] from now on, in place of any earlier ones. */
    fun subscribe(inboxes: List<TransportInboxId>)

    /** What arrives for the subscribed inboxes; a payload a relay sends again may repeat. */
    val incoming: Flow<InboxDelivery>
}
