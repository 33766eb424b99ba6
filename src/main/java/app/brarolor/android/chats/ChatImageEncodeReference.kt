/*
 * Wraps a ChatImageEncoder as a function value, forwarding each byte array straight to its encode
 * method.
 */
package app.brarolor.android.chats

/**
 * Function reference to [ChatImageEncoder.encode].
 */
internal class ChatImageEncodeReference(
    private val receiver: ChatImageEncoder,
) : (ByteArray) -> ChatImageEncoder.Encoded {
    override fun invoke(bytes: ByteArray): ChatImageEncoder.Encoded = receiver.encode(bytes)
}
