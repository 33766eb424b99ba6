package app.brarolor.android.foundation

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Lets a downloaded asset through only with a detached Ed25519 signature by one of
 * [trustedPublicKeys]. With no trusted key configured, every asset is refused.
 */
class TrustedAssetVerifier(private val trustedPublicKeys: List<ByteArray> = configuredKeys()) {
    /** Throws [UntrustedAssetException] unless [signature] signs exactly [bytes]; a missing signature is refused. */
    fun gate(name: String, bytes: ByteArray, signature: ByteArray?) {
        if (signature == null || trustedPublicKeys.none { verifies(it, bytes, signature) }) {
            throw UntrustedAssetException(name)
        }
    }

    private fun verifies(publicKey: ByteArray, bytes: ByteArray, signature: ByteArray): Boolean =
        runCatching {
            Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(publicKey, 0))
                update(bytes, 0, bytes.size)
                verifySignature(signature)
            }
        }.getOrDefault(false)

    companion object {
        /** The setting that names the trusted keys: hex Ed25519 public keys, comma-separated. */
        const val TRUSTED_KEYS_PROPERTY = "onym.downloads.trustedKeys"

        fun configuredKeys(): List<ByteArray> =
            System.getProperty(TRUSTED_KEYS_PROPERTY).orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
                .map { hex -> ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() } }
    }
}
