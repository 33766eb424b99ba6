package app.brarolor.android.transport.blossom

/**
 * Blossom wire client.
 */
interface BlossomClient {
    suspend fun upload(blob: ByteArray, mimeType: String): BlobDescriptor
    /**
     * Takes the same hash string that upload returns in BlobDescriptor.sha256.
     */
    suspend fun download(sha256: String): ByteArray

    /**
     * Returns a variant client that resolves Blossom endpoints
     * against [serverUrl]. The default is no-op (returns `this`).
     */
    fun bound(serverUrl: String): BlossomClient = this
}
