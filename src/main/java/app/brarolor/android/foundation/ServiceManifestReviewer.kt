package app.brarolor.android.foundation

import app.brarolor.android.DiscoveryClock
import java.time.Instant

/**
 * Reviews a fetched service manifest before the app uses it: its bytes must have the digest the
 * (signed) catalog listed, carry its operator's own signature, and not be expired.
 */
class ServiceManifestReviewer(private val now: () -> Instant = DiscoveryClock) {
    /** A manifest that passed review. */
    class Review(val signedManifest: SignedServiceManifest)

    /** Throws [ServiceManifestException] for a wrong digest, an unparseable manifest, a bad signature or an expired one. */
    fun review(bytes: ByteArray, digest: String): Review {
        val actual = ServiceManifestFormat.digest(bytes)
        if (actual != digest) throw ServiceManifestException.DigestMismatch(digest, actual)
        val manifest = ServiceManifestFormat.parse(bytes)
        if (!ServiceManifestFormat.verifies(bytes, manifest.operatorKey)) {
            throw ServiceManifestException.SignatureInvalid("not signed by ${manifest.operatorKey}")
        }
        manifest.validUntil?.let { if (it.isBefore(now())) throw ServiceManifestException.Expired(it) }
        return Review(manifest)
    }
}
