package app.brarolor.android.transport

/** An inbox on the transport: the inbox tag (hex) of the inbox key that payloads there are sealed to. */
data class TransportInboxId(val value: String)
