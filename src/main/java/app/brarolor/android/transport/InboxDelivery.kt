package app.brarolor.android.transport

/** A sealed payload that arrived in [inbox]. */
class InboxDelivery(val inbox: TransportInboxId, val payload: ByteArray)
