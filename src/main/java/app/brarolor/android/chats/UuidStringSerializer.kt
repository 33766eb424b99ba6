package app.brarolor.android.chats

import java.util.Locale
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a [UUID] as its uppercase canonical string form.
 *
 * `UUID.toString()` is lowercase, so the value is uppercased before encoding.
 * Decoding accepts the canonical string form.
 */
object UuidStringSerializer : KSerializer<UUID> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("UuidString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: UUID) {
        // Locale.ROOT keeps the output independent of the device locale, e.g. 123e4567-e89b-...
        // becomes 123E4567-E89B-....
        encoder.encodeString(value.toString().uppercase(Locale.ROOT))
    }

    /**
     * fromString parses hex in either case, so lowercase input also decodes; a malformed string
     * throws IllegalArgumentException.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}
