/*
 * Maps a relayer endpoint to and from a JSON object by building and reading whole JSON elements,
 * so it works only with the Json format: both directions cast the encoder or decoder to its Json
 * variant. Writing always emits all three fields, while reading insists only on url and falls back
 * for the others.
 */
package app.brarolor.android.chain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * `{"name", "url", "networks"}`. Only `url` is required: a missing name reads as the URL's host, as
 * for a custom endpoint, and missing networks as none.
 */
object RelayerEndpointSerializer : KSerializer<RelayerEndpoint> {
    /**
     * Lists the three fields for format-level introspection; serialize and deserialize don't
     * consult it, since they go through JSON elements directly.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("app.brarolor.android.chain.RelayerEndpoint") {
        element<String>("name")
        element<String>("url")
        element("networks", ListSerializer(String.serializer()).descriptor)
    }

    override fun serialize(encoder: Encoder, value: RelayerEndpoint) {
        (encoder as JsonEncoder).encodeJsonElement(
            buildJsonObject {
                put("name", value.name)
                put("url", value.url)
                // Written even when empty, as [], so a round trip keeps the field present.
                putJsonArray("networks") { value.networks.forEach { add(JsonPrimitive(it)) } }
            },
        )
    }

    override fun deserialize(decoder: Decoder): RelayerEndpoint {
        val json = (decoder as JsonDecoder).decodeJsonElement() as? JsonObject
            ?: throw SerializationException("a relayer is a JSON object")
        // An absent or JSON-null url fails the whole decode; a url that is an object or array
        // throws from jsonPrimitive instead.
        val url = json["url"]?.jsonPrimitive?.contentOrNull ?: throw SerializationException("a relayer needs a url")
        // Only an absent key gives an empty list; an explicit null throws from jsonArray. Null
        // entries are dropped, while a number entry is kept as its text, e.g. 5 becomes "5".
        val networks = json["networks"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        // The fallback is computed only when name is absent or null; an empty-string name is kept
        // as it is.
        val name = json["name"]?.jsonPrimitive?.contentOrNull ?: RelayerEndpoint.custom(url).name
        return RelayerEndpoint(name = name, url = url, networks = networks)
    }
}
