package app.brarolor.android.group

private const val READABLE_STEM_MAX = 60

/** Lowercase hex encoding, two digits per byte. */
internal fun ByteArray.toHexLowercase(): String =
    buildString(size * 2) {
        for (b in this@toHexLowercase) {
            // Masking keeps each value in 0..255 so it always prints exactly two digits, e.g. byte
            // -1 becomes 255, giving "ff".
            append("%02x".format(b.toInt() and 0xff))
        }
    }
