/*
 * seal draws a fresh 12-byte random nonce on every call and puts it in front of the ciphertext;
 * open reads those first 12 bytes back as the nonce and decrypts the rest.
 */
package app.brarolor.android.group

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Seals stored fields with AES-256-GCM under the device-local [storageKey]: nonce ‖ ciphertext. */
class StorageSealer(private val storageKey: ByteArray) {
    private val random = SecureRandom()

    private fun cipher(mode: Int, nonce: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding")
        .apply { init(mode, SecretKeySpec(storageKey, "AES"), GCMParameterSpec(128, nonce)) }

    fun seal(plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        return nonce + cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plain)
    }

    /**
     * A different key or altered bytes fail the 128-bit tag check, and doFinal throws.
     */
    fun open(sealed: ByteArray): ByteArray = cipher(Cipher.DECRYPT_MODE, sealed.copyOf(12)).doFinal(sealed, 12, sealed.size - 12)
}
