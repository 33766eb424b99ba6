/*
 * Builds and signs Nostr events for sending. signed draws a new secret key for each call, derives
 * the x-only public key, and serializes the canonical array whose SHA-256 becomes the event id. It
 * then signs that id with schnorrSign. taggedHash and sha256 feed both the id and the signature,
 * and bytes32 pads every scalar and coordinate to 32 unsigned big-endian bytes. Only the curve and
 * the random source are shared between calls.
 */
package app.brarolor.android.transport.nostr

import app.brarolor.android.identity.toHex
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.util.BigIntegers

/**
 * Nostr events (NIP-01) as the inbox transport sends them: each signed by a fresh secp256k1 key
 * with a BIP-340 Schnorr signature, so relays accept them and no event ties to an identity.
 */
internal object NostrEvents {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val random = SecureRandom()

    /** A signed event of [kind] with [tags] and [content], created now. */
    fun signed(kind: Int, tags: List<List<String>>, content: String): JsonObject {
        // The range is 1 to n−1 inclusive, so the secret is never zero and its public point is
        // never the point at infinity.
        val secret = BigIntegers.createRandomInRange(BigInteger.ONE, curve.n.subtract(BigInteger.ONE), random)
        val pubkey = bytes32(curve.g.multiply(secret).normalize().affineXCoord.toBigInteger()).toHex()
        // Seconds since the epoch, as created_at takes them; the same value is both hashed into
        // the id and sent.
        val createdAt = System.currentTimeMillis() / 1000
        val tagsJson = JsonArray(tags.map { tag -> JsonArray(tag.map(::JsonPrimitive)) })
        val serialized = JsonArray(
            listOf(JsonPrimitive(0), JsonPrimitive(pubkey), JsonPrimitive(createdAt), JsonPrimitive(kind), tagsJson, JsonPrimitive(content)),
        ).toString()
        val id = sha256(serialized.toByteArray())
        return JsonObject(
            mapOf(
                "id" to JsonPrimitive(id.toHex()),
                "pubkey" to JsonPrimitive(pubkey),
                "created_at" to JsonPrimitive(createdAt),
                "kind" to JsonPrimitive(kind),
                "tags" to tagsJson,
                "content" to JsonPrimitive(content),
                "sig" to JsonPrimitive(schnorrSign(id, secret).toHex()),
            ),
        )
    }

    /** BIP-340 signature of the 32-byte [message] by [secret]. */
    private fun schnorrSign(message: ByteArray, secret: BigInteger): ByteArray {
        val n = curve.n
        val p = curve.g.multiply(secret).normalize()
        // An x-only key stands for the point with even y, so when y is odd the signature uses n
        // minus the secret instead.
        val d = if (p.affineYCoord.toBigInteger().testBit(0)) n.subtract(secret) else secret
        val px = bytes32(p.affineXCoord.toBigInteger())
        val aux = taggedHash("BIP0340/aux", ByteArray(32).also(random::nextBytes))
        val t = bytes32(d).mapIndexed { i, b -> (b.toInt() xor aux[i].toInt()).toByte() }.toByteArray()
        // The nonce is derived from the masked secret, the public key and the message, then
        // reduced mod n.
        val k0 = BigInteger(1, taggedHash("BIP0340/nonce", t, px, message)).mod(n)
        val r = curve.g.multiply(k0).normalize()
        // As with the key, a nonce point with odd y is swapped for its negation, so rx alone
        // identifies R.
        val k = if (r.affineYCoord.toBigInteger().testBit(0)) n.subtract(k0) else k0
        val rx = bytes32(r.affineXCoord.toBigInteger())
        val e = BigInteger(1, taggedHash("BIP0340/challenge", rx, px, message)).mod(n)
        return rx + bytes32(k.add(e.multiply(d)).mod(n))
    }

    private fun taggedHash(tag: String, vararg parts: ByteArray): ByteArray {
        val tagHash = sha256(tag.toByteArray())
        return sha256(parts.fold(tagHash + tagHash) { acc, part -> acc + part })
    }

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    private fun bytes32(value: BigInteger): ByteArray = BigIntegers.asUnsignedByteArray(32, value)
}
