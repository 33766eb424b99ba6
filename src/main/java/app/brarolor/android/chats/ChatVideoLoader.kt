package app.brarolor.android.chats

import app.brarolor.android.transport.blossom.BlossomClient
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Downloads + decrypts a chat video on demand into a disk cache,
 * returning a file path the player can stream.
 *
 * Idempotent + concurrency-safe: repeated calls for the same checksum dedupe
 * to the cached file and serialise concurrent downloads under [mutex].
 *
 * The server named by an attachment is vetted by [BlossomServerStampPolicy]
 * against the [allowedStampServers] the caller supplies. Gate failure fails closed.
 *
 * [allowedStampServers] is `suspend` and read once per cache-miss.
 */
class ChatVideoLoader(
    private val blossomClient: BlossomClient,
    /** Disk cache dir for decrypted videos. */
    private val cacheDir: File,
    private val allowedStampServers: suspend () -> List<String> = { emptyList() },
) {
    private val mutex = Mutex()

    init {
        // A failed mkdirs is ignored here and shows up later as a failed write.
        runCatching { cacheDir.mkdirs() }
    }

    /**
     * Cached plaintext file for [attachment], fetching + decrypting if needed.
     * Returns null on any failure (network, gate denial, decryption, write).
     */
    suspend fun file(attachment: ChatVideoAttachment): File? {
        val dest = diskFile(attachment.sha256)
        // A zero-length file counts as a miss.
        if (dest.exists() && dest.length() > 0L) return dest

        // One lock per loader, so downloads of different checksums also wait on each other.
        // Returns inside the block still unlock it.
        return mutex.withLock {
            // Checked again under the lock, because a caller that waited may find the file already
            // written by the one before it.
            if (dest.exists() && dest.length() > 0L) return dest
            val blob = try {
                val client = BlossomServerStampPolicy.client(
                    candidateURL = attachment.server,
                    allowedServers = allowedStampServers(),
                    baseClient = blossomClient,
                )
                client.download(attachment.sha256)
            } catch (e: Exception) {
                // Gate denial lands here too, so the loader fails closed and returns null.
                return null
            }

            val plaintext = try {
                ChatImageCrypto.open(blob, attachment.encKey, attachment.sha256)
            } catch (e: Exception) {
                return null
            }

            val tmp = File(dest.parentFile, "${dest.name}.tmp")
            val written = runCatching { tmp.writeBytes(plaintext) }.isSuccess
            if (!written) return null
            if (!tmp.renameTo(dest)) {
                tmp.delete()
                return null
            }
            return dest
        }
    }

    /** Cache file for the given checksum. */
    private fun diskFile(key: String): File = File(cacheDir, "$key.mp4")
}
