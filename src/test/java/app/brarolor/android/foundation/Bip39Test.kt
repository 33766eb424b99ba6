/*
 * Checks the Bip39 helper. Phrases are normalised for case and whitespace before they are read,
 * entropy and phrase convert both ways, and generated phrases have 12 words. A wrong checksum, an
 * unknown word or a 15-word phrase yields no entropy.
 */
package app.brarolor.android.foundation

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class Bip39Test {
    private val twelve = "abandon ".repeat(11) + "about"

    @Test
    fun readsPhrasesAfterNormalising() {
        // Leading and trailing whitespace, tabs, newlines and upper case all collapse to
        // single-spaced lower case.
        assertEquals(twelve, Bip39.normalizeMnemonic("  Abandon\tABANDON " + "abandon ".repeat(9) + "About \n"))
        assertArrayEquals(ByteArray(16), Bip39.entropyFromMnemonic(" ABANDON " + "abandon ".repeat(10) + "about"))
        assertEquals(12, Bip39.mnemonicWordCount(Bip39.generateMnemonic()))
        assertEquals(twelve, Bip39.mnemonicFromEntropy(ByteArray(16)))
    }

    @Test
    fun refusesWrongChecksumUnknownWordsAndOtherLengths() {
        // Twelve identical words fail the checksum.
        assertFalse(Bip39.isValidMnemonic("abandon ".repeat(12).trim()))
        assertNull(Bip39.entropyFromMnemonic("abandon ".repeat(11) + "abouts"))
        // 15 words is valid BIP-39, but identities take 12 or 24.
        assertNull(Bip39.entropyFromMnemonic(Bip39.mnemonicFromEntropy(ByteArray(20))))
        // A 24-word phrase built from 32 bytes is accepted.
        assertTrue(Bip39.isValidMnemonic(Bip39.mnemonicFromEntropy(ByteArray(32) { 7 })))
    }
}
