/*
 * Verification failures form a sealed hierarchy, so a `when` over the four subclasses needs no
 * else branch; each keeps its detail as a property and prefixes it into the message.
 */
package app.brarolor.android.foundation

import java.time.Instant

/** Errors thrown by service manifest verification. */
sealed class ServiceManifestException(message: String) : Exception(message) {
    class ManifestInvalid(val reason: String) : ServiceManifestException("manifest invalid: $reason")
    class SignatureInvalid(val reason: String) : ServiceManifestException("signature invalid: $reason")
    /**
     * Both digest strings go into the message exactly as passed, with no formatting.
     */
    class DigestMismatch(val expected: String, val actual: String) :
        ServiceManifestException("digest mismatch: expected $expected, actual $actual")
    class Expired(val validUntil: Instant) : ServiceManifestException("manifest expired at $validUntil")
}
