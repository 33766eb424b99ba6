package app.brarolor.android.backup

import kotlin.math.max

/**
 * Rounds a length up to a multiple of `2^(E - S)`, where `E` is the position of the
 * length's highest set bit minus one and `S` is the bit length of `E` — spreading
 * uploads across a handful of sizes instead of exposing the exact length.
 */
object BackupPadding {
    /** The padded length for [length]. */
    fun paddedLength(length: Long): Long {
        // Negative lengths pad to 0; lengths 0 and 1 stay as they are.
        if (length <= 1) return max(length, 0L)
        val e = highestBitPosition(length) - 1
        if (e <= 0) return length
        val s = highestBitPosition(e)
        val bits = e - s
        // Lengths 4 to 7 get a zero exponent here and stay unpadded.
        if (bits <= 0) return length
        // For example, 1000 gives E = 9, S = 4 and step 32, so it pads to 1024.
        val step = 1L shl bits.toInt()
        val remainder = length % step
        return if (remainder == 0L) length else (length + (step - remainder))
    }

    /** The number of trailing padding zeros to write/strip. */
    fun paddingCount(length: Long): Long = paddedLength(length) - length

    // 1-based position of the highest set bit, 0 for a non-positive input.
    private fun highestBitPosition(value: Long): Long =
        if (value > 0) (64 - java.lang.Long.numberOfLeadingZeros(value)).toLong() else 0L
}
