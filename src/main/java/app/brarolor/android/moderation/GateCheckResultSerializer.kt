/*
 * Converts GateCheckResult to and from one flat Wire object that carries a status field. Both
 * directions go through Wire's generated serializer. serialize picks the status from the subtype,
 * and deserialize rebuilds the subtype from the status.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** [GateCheckResult] on the wire and on disk: `{"status":"clear","openCases":[…]}` or `{"status":"banned","ban":{…}}`. */
object GateCheckResultSerializer : KSerializer<GateCheckResult> {
    /**
     * The defaults let ban and openCases be missing, so a clear answer with no openCases decodes
     * to an empty list.
     */
    @Serializable
    private class Wire(val status: String, val ban: BanState? = null, val openCases: List<CaseNotice> = emptyList())

    /**
     * The descriptor is Wire's, so it matches the shape that serialize writes.
     */
    override val descriptor: SerialDescriptor = Wire.serializer().descriptor

    override fun serialize(encoder: Encoder, value: GateCheckResult) = encoder.encodeSerializableValue(
        Wire.serializer(),
        when (value) {
            is GateCheckResult.Clear -> Wire("clear", openCases = value.openCases)
            is GateCheckResult.Banned -> Wire("banned", value.state)
        },
    )

    /** A status other than the two, or a ban without its state, fails the decode. */
    override fun deserialize(decoder: Decoder): GateCheckResult {
        val wire = decoder.decodeSerializableValue(Wire.serializer())
        return when {
            // A clear answer ignores any ban field.
            wire.status == "clear" -> GateCheckResult.Clear(wire.openCases)
            // For example, {"status":"banned"} with no ban falls through to the else branch and
            // throws.
            wire.status == "banned" && wire.ban != null -> GateCheckResult.Banned(wire.ban)
            else -> throw SerializationException("gate status ${wire.status}")
        }
    }
}
