/*
 * Tests the attachment crypto, the media-server allow list and the video cache without any
 * network. An in-memory media server stores blobs by the hash of their bytes and counts downloads.
 * Sealing must round-trip, and opening must refuse a wrong key or a changed blob. The allow list
 * must refuse servers that only look like an allowed one. The video loader must treat an empty
 * cached file as a miss and download only once.
 */
package app.brarolor.android.chats

import app.brarolor.android.transport.blossom.BlobDescriptor
import app.brarolor.android.transport.blossom.BlobNotFoundException
import app.brarolor.android.transport.blossom.BlossomClient
import java.io.File
import java.nio.file.Files
import java.security.GeneralSecurityException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the media jobs rest on: the attachment encryption, the media-server allow list, the video cache. */
class MediaRulesTest {
    /** Holds blobs by hash, as a media server does, and counts the downloads. */
    private class MemoryBlossom(val url: String = "https://media.test") : BlossomClient {
        /**
         * Keyed by the SHA-256 hex of the uploaded bytes, which for sealed attachments is the
         * ciphertext's hash.
         */
        val blobs = mutableMapOf<String, ByteArray>()
        /**
         * Counts every download call, found or not, so tests can prove a cache hit skipped the
         * server.
         */
        var downloads = 0
        override suspend fun upload(blob: ByteArray, mimeType: String): BlobDescriptor {
            val sha = ChatImageCrypto.sha256Hex(blob)
            blobs[sha] = blob
            return BlobDescriptor(sha, "$url/$sha", blob.size)
        }
        override suspend fun download(sha256: String): ByteArray {
            downloads++
            return blobs[sha256] ?: throw BlobNotFoundException(sha256, 404)
        }
        /**
         * Any server URL maps back to this one store.
         */
        override fun bound(serverUrl: String): BlossomClient = this
    }

    @Test
    fun aSealedBlobOpensWithItsKeyAndHashOnly() {
        val plaintext = "a photo".toByteArray()
        val sealed = ChatImageCrypto.seal(plaintext)
        // Opening takes the blob, its key and its expected hash; all three come from the same seal
        // here.
        assertArrayEquals(plaintext, ChatImageCrypto.open(sealed.blob, sealed.key, sealed.sha256))
        val otherKey = ChatImageCrypto.seal(plaintext).key
        // A key from a second seal of the same plaintext cannot open the first blob.
        assertThrows(GeneralSecurityException::class.java) { ChatImageCrypto.open(sealed.blob, otherKey, sealed.sha256) }
        // Raises the last byte by one, changing the ciphertext but not its length.
        val altered = sealed.blob.copyOf().also { it[it.lastIndex] = (it.last() + 1).toByte() }
        assertThrows(GeneralSecurityException::class.java) { ChatImageCrypto.open(altered, sealed.key, sealed.sha256) }
        // Passing the altered blob's own hash still fails, so opening also rejects the changed
        // ciphertext itself, not only a hash mismatch.
        assertThrows(GeneralSecurityException::class.java) { ChatImageCrypto.open(altered, sealed.key, ChatImageCrypto.sha256Hex(altered)) }
    }

    @Test
    fun onlyAnAllowedServerIsCalled() {
        val base = MemoryBlossom()
        val allowed = listOf("https://Media.test/", "https://other.test")
        // The allowed entries differ in case and trailing slash yet still match, and the allowed
        // case returns the same client instance.
        assertSame(base, BlossomServerStampPolicy.client("https://media.test", allowed, base))
        // Refused: another host, a longer host that starts with the allowed one, a different
        // scheme and port, and the empty string.
        for (refused in listOf("https://evil.test", "https://media.test.evil.test", "http://media.test:8080", "")) {
            assertThrows(Exception::class.java) { BlossomServerStampPolicy.client(refused, allowed, base) }
        }
        // With no allowed servers, even a matching URL is refused.
        assertThrows(Exception::class.java) { BlossomServerStampPolicy.client("https://media.test", emptyList(), base) }
    }

    @Test
    fun aZeroLengthCachedVideoIsAMissAndARefusedServerFailsClosed() = runBlocking {
        val server = MemoryBlossom()
        val sealed = ChatImageCrypto.seal("a clip".toByteArray())
        server.upload(sealed.blob, "video/mp4")
        val video = ChatVideoAttachment(server.url, sealed.sha256, sealed.key, 0, 0, 1.0, null)
        val cache = Files.createTempDirectory("videos").toFile()
        // An empty file under the blob's hash name stands where a cached video would be.
        File(cache, "${sealed.sha256}.mp4").createNewFile()
        // With no allowed servers the loader gives null, and the empty file is not taken as a hit.
        assertNull(ChatVideoLoader(server, cache) { emptyList() }.file(video))
        assertEquals(0, server.downloads)
        val loader = ChatVideoLoader(server, cache) { listOf(server.url) }
        assertEquals("a clip", loader.file(video)!!.readText())
        // The second call is served from the cache, so the download count stays at 1.
        loader.file(video)
        assertEquals(1, server.downloads)
    }
}
