package app.brarolor.android.foundation

import java.security.SecureRandom
import java.text.Normalizer
import org.bitcoinj.crypto.MnemonicCode
import org.bitcoinj.crypto.MnemonicException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * BIP-39 recovery phrases over the English word list, and the HKDF that turns a phrase's seed into
 * keys. Phrases are read after [normalizeMnemonic], so case and spacing don't matter.
 */
object Bip39 {
    /** 12 or 24 words: 128 or 256 bits of entropy. */
    private val ENTROPY_BYTES_BY_WORDS = mapOf(12 to 16, 24 to 32)

    private val random = SecureRandom()

    /** A new 12-word phrase. */
    fun generateMnemonic(): String =
        mnemonicFromEntropy(ByteArray(ENTROPY_BYTES_BY_WORDS.getValue(12)).also(random::nextBytes))

    fun mnemonicFromEntropy(entropy: ByteArray): String = MnemonicCode.INSTANCE.toMnemonic(entropy).joinToString(" ")

    /** The entropy behind [mnemonic], or null when it is not a valid 12- or 24-word phrase. */
    fun entropyFromMnemonic(mnemonic: String): ByteArray? {
        val words = normalizeMnemonic(mnemonic).split(" ")
        if (words.size !in ENTROPY_BYTES_BY_WORDS) return null
        return try {
            MnemonicCode.INSTANCE.toEntropy(words)
        } catch (e: MnemonicException) {
            null
        }
    }

    fun isValidMnemonic(mnemonic: String): Boolean = entropyFromMnemonic(mnemonic) != null

    /** Words in [mnemonic] as typed, after normalising. */
    fun mnemonicWordCount(mnemonic: String): Int = normalizeMnemonic(mnemonic).split(" ").count { it.isNotEmpty() }

    /** NFKD, lower case, single spaces, no leading or trailing space. */
    fun normalizeMnemonic(mnemonic: String): String =
        Normalizer.normalize(mnemonic, Normalizer.Form.NFKD).lowercase().trim().split(Regex("\\s+")).joinToString(" ")

    /** The 64-byte BIP-39 seed of [mnemonic], with no passphrase. */
    fun seedFromMnemonic(mnemonic: String): ByteArray = MnemonicCode.toSeed(normalizeMnemonic(mnemonic).split(" "), "")

    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, outputSize: Int): ByteArray {
        val generator = HKDFBytesGenerator(SHA256Digest())
        generator.init(HKDFParameters(ikm, salt, info))
        return ByteArray(outputSize).also { generator.generateBytes(it, 0, outputSize) }
    }
}
