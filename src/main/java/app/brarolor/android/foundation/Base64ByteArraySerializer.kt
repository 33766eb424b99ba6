/*
 * A kotlinx.serialization serializer that stores a byte array as one Base64 string instead of a
 * list of numbers.
 */
package app.brarolor.android.foundation

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a byte array as one standard Base64 string. */
object Base64ByteArraySerializer : KSerializer<ByteArray> {
    /**
     * Declaring the descriptor as a primitive string makes formats such as JSON write a plain
     * string value.
     */
    override val descriptor = PrimitiveSerialDescriptor("Base64ByteArray", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) = encoder.encodeString(Base64.getEncoder().encodeToString(value))

    /**
     * The standard decoder throws IllegalArgumentException for URL-safe or otherwise malformed
     * Base64, and that exception propagates out of deserialization.
     */
    override fun deserialize(decoder: Decoder): ByteArray = Base64.getDecoder().decode(decoder.decodeString())
}
