package app.brarolor.android.chats

import app.brarolor.android.transport.blossom.BlossomClient
import java.io.File

/**
 * Fetches and opens a voice note into [cacheDir], as [ChatVideoLoader] does a video, so the player
 * can read it from a file.
 */
class ChatVoiceLoader(
    private val blossomClient: BlossomClient,
    private val cacheDir: File,
    private val allowedStampServers: suspend () -> List<String> = { emptyList() },
) {
    /** The clip's plaintext file; null on any failure. */
    suspend fun file(attachment: ChatVoiceAttachment): File? {
        val dest = File(cacheDir, "${attachment.sha256}.m4a")
        if (dest.length() > 0L) return dest
        val plaintext = fetchOpened(blossomClient, allowedStampServers, attachment.server, attachment.sha256, attachment.encKey)
            ?: return null
        return runCatching { cacheDir.mkdirs(); dest.writeBytes(plaintext); dest }.getOrNull()
    }
}
