package app.brarolor.android.moderation

/**
 * An authority's manifest as fetched: [rawBytes] are the bytes its operator signed, [signature]
 * their signature, [manifest] what they decode to.
 */
class SignedManifest(val manifest: AuthorityManifest, val rawBytes: ByteArray, val signature: ByteArray) {
    override fun equals(other: Any?): Boolean =
        other is SignedManifest && manifest == other.manifest && rawBytes.contentEquals(other.rawBytes) &&
            signature.contentEquals(other.signature)

    override fun hashCode(): Int = (manifest.hashCode() * 31 + rawBytes.contentHashCode()) * 31 + signature.contentHashCode()
}
