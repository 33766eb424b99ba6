package app.brarolor.android.moderation

import java.security.MessageDigest

fun sha256(bytes: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(bytes)

/**
 * Lowercase hex, two digits per byte: 32 digest bytes give 64 characters.
 */
fun sha256Hex(bytes: ByteArray): String =
    sha256(bytes).joinToString("") { "%02x".format(it) }
