package app.brarolor.android.transport.blossom

/**
 * Blossom blob descriptor: content hash, URL and size of a stored blob.
 */
data class BlobDescriptor(
    val sha256: String,
    val url: String,
    val size: Int,
)
