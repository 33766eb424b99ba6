/*
 * Checks that TrustedAssetVerifier.gate accepts an asset only when it carries an Ed25519 signature
 * over exactly its bytes by one of the configured public keys, and throws UntrustedAssetException
 * otherwise. Each test instance gets two fresh random key pairs, and sign makes detached
 * signatures with Bouncy Castle's Ed25519Signer.
 */
package app.brarolor.android.foundation

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TrustedAssetVerifierTest {
    private val key = Ed25519PrivateKeyParameters(SecureRandom())
    private val other = Ed25519PrivateKeyParameters(SecureRandom())
    private val asset = """{"version":1,"relayers":[]}""".toByteArray()

    private fun sign(by: Ed25519PrivateKeyParameters, bytes: ByteArray): ByteArray =
        Ed25519Signer().run {
            init(true, by)
            update(bytes, 0, bytes.size)
            generateSignature()
        }

    @Test
    fun passesOnlyTheExactBytesSignedByATrustedKey() {
        val verifier = TrustedAssetVerifier(listOf(key.generatePublicKey().encoded))
        verifier.gate("relayers.json", asset, sign(key, asset))
        // In order, the refusals are: one byte appended after signing, a signature by the key that
        // is not configured, no signature, and a signature cut from 64 to 63 bytes.
        val refusals = listOf(
            asset + ' '.code.toByte() to sign(key, asset),
            asset to sign(other, asset),
            asset to null,
            asset to sign(key, asset).copyOf(63),
        )
        refusals.forEach { (bytes, signature) ->
            assertThrows(UntrustedAssetException::class.java) { verifier.gate("relayers.json", bytes, signature) }
        }
        // With no trusted key configured, nothing passes.
        assertThrows(UntrustedAssetException::class.java) { TrustedAssetVerifier(emptyList()).gate("relayers.json", asset, sign(key, asset)) }
    }
}
