package app.brarolor.android.chats

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Media encryption: each attachment is sealed under a fresh AES-256-GCM key (the blob is nonce ‖
 * ciphertext), and the message carries the key and the blob's SHA-256, so neither the media server
 * nor anyone without the message can read it, and an altered blob is refused before opening.
 */
object ChatImageCrypto {
    /** An encrypted blob with its key and hash, both hex. */
    class Sealed(val blob: ByteArray, val key: String, val sha256: String)

    fun seal(plaintext: ByteArray): Sealed {
        val random = SecureRandom()
        val key = ByteArray(32).also(random::nextBytes)
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val blob = nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plaintext)
        return Sealed(blob, hex(key), sha256Hex(blob))
    }

    /** The plaintext of [blob]; throws [GeneralSecurityException] on a hash or key that doesn't fit. */
    fun open(blob: ByteArray, key: String, sha256: String): ByteArray {
        if (!sha256Hex(blob).equals(sha256, ignoreCase = true)) throw GeneralSecurityException("blob hash mismatch")
        if (blob.size < NONCE_BYTES) throw GeneralSecurityException("blob too short")
        val keyBytes = runCatching { key.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }
            .getOrElse { throw GeneralSecurityException("bad key") }
        return cipher(Cipher.DECRYPT_MODE, keyBytes, blob.copyOf(NONCE_BYTES)).doFinal(blob, NONCE_BYTES, blob.size - NONCE_BYTES)
    }

    fun sha256Hex(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }

    private fun hex(bytes: ByteArray) = SendMessageInteractor.toHexLowercase(bytes)

    private const val NONCE_BYTES = 12
}
