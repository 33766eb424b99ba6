package app.brarolor.android.chats

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.brarolor.android.transport.blossom.BlossomClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException

/**
 * Fetches a message's photo from its media server (vetted by [BlossomServerStampPolicy] against
 * [allowedStampServers]) and opens it with [ChatImageCrypto]; opened photos are kept in memory.
 */
class ChatImageLoader(
    private val blossomClient: BlossomClient,
    private val allowedStampServers: suspend () -> List<String> = { emptyList() },
) {
    private val opened = ConcurrentHashMap<String, ByteArray>()

    /** The photo's plaintext bytes; null on any failure (refused server, missing blob, wrong key). */
    suspend fun fetchPlaintext(attachment: ChatImageAttachment): ByteArray? =
        opened[attachment.sha256] ?: fetchOpened(blossomClient, allowedStampServers, attachment.server, attachment.sha256, attachment.encKey)
            ?.also { opened[attachment.sha256] = it }

    suspend fun bitmap(attachment: ChatImageAttachment): Bitmap? =
        fetchPlaintext(attachment)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}

/** Downloads the blob [sha256] from [server] if the server is allowed, and opens it; null on any failure. */
internal suspend fun fetchOpened(
    client: BlossomClient,
    allowedStampServers: suspend () -> List<String>,
    server: String,
    sha256: String,
    key: String,
): ByteArray? = try {
    val blob = BlossomServerStampPolicy.client(server, allowedStampServers(), client).download(sha256)
    ChatImageCrypto.open(blob, key, sha256)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}
