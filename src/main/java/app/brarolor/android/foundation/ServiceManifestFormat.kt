package app.brarolor.android.foundation

import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * The wire form of signed JSON documents (service manifests, and the discovery provider manifests
 * and catalog snapshots signed the same way): a JSON object whose top-level `signature` field is
 * the hex Ed25519 signature over [ServiceManifestCanonical.signingBytes], and whose digest is
 * `sha256:` and the hex SHA-256 of the bytes as served.
 */
object ServiceManifestFormat {
    /** The document's top-level object; throws [ServiceManifestException.ManifestInvalid] for anything else. */
    fun topLevelObject(raw: ByteArray): JsonObject =
        try {
            Json.parseToJsonElement(raw.toString(Charsets.UTF_8)) as? JsonObject
        } catch (e: SerializationException) {
            null
        } ?: throw ServiceManifestException.ManifestInvalid("not a JSON object")

    /** `sha256:` and the hex SHA-256 of [raw]. */
    fun digest(raw: ByteArray): String =
        "sha256:" + MessageDigest.getInstance("SHA-256").digest(raw).joinToString("") { "%02x".format(it) }

    /** Whether [raw]'s embedded signature is by the Ed25519 key [publicKeyHex]; false for anything malformed. */
    fun verifies(raw: ByteArray, publicKeyHex: String): Boolean =
        runCatching {
            val signature = (topLevelObject(raw)["signature"] as JsonPrimitive).content.hexBytes()
            val bytes = ServiceManifestCanonical.signingBytes(raw)
            Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(publicKeyHex.hexBytes(), 0))
                update(bytes, 0, bytes.size)
                verifySignature(signature)
            }
        }.getOrDefault(false)

    /** The manifest's fields; throws [ServiceManifestException.ManifestInvalid] when one it needs is missing. */
    fun parse(raw: ByteArray): SignedServiceManifest {
        val root = topLevelObject(raw)
        fun string(key: String): String? = (root[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun required(key: String): String = string(key) ?: throw ServiceManifestException.ManifestInvalid("no $key")
        return SignedServiceManifest(
            componentId = required("componentId"),
            seat = required("seat"),
            operatorKey = required("operatorKey"),
            validUntil = string("validUntil")?.let {
                runCatching { Instant.parse(it) }.getOrNull() ?: throw ServiceManifestException.ManifestInvalid("validUntil")
            },
            offers = (root["offers"] as? JsonArray).orEmpty().mapNotNull { element ->
                val offer = element as? JsonObject ?: return@mapNotNull null
                val id = (offer["offerId"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                ServiceOffer(id, (offer["isFree"] as? JsonPrimitive)?.booleanOrNull ?: false)
            },
            rawBytes = raw,
        )
    }

    private fun String.hexBytes(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
