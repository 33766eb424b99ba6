/*
 * Failure for a missing blob; the message embeds the SHA-256 hash and HTTP code.
 */
package app.brarolor.android.transport.blossom

class BlobNotFoundException(
    val sha256: String,
    val httpCode: Int,
) : Exception("blob not found: $sha256 (HTTP $httpCode)")
