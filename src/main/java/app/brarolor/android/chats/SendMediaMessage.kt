package app.brarolor.android.chats

import android.net.Uri
import java.util.concurrent.CancellationException

/** The upload steps of [SendMessageInteractor]'s media sends. */

internal suspend fun SendMessageInteractor.uploadImage(bytes: ByteArray): ChatImageAttachment {
    val encoded = try {
        encodeImage(bytes)
    } catch (e: Exception) {
        throw SendMessageError.ImageEncodeFailed
    }
    return uploadEncodedImage(encoded)
}

private suspend fun SendMessageInteractor.uploadEncodedImage(encoded: ChatImageEncoder.Encoded): ChatImageAttachment {
    val (server, sealed) = upload(encoded.bytes, "image/jpeg", SendMessageError::ImageUploadFailed)
    return ChatImageAttachment(server, sealed.sha256, sealed.key, encoded.width, encoded.height)
}

internal suspend fun SendMessageInteractor.uploadVideo(uri: Uri): ChatVideoAttachment {
    val encoded = encodeVideo(uri) ?: throw SendMessageError.VideoEncodeFailed
    if (encoded.blob.size > MAX_VIDEO_BYTES) throw SendMessageError.VideoTooLarge
    val poster = encoded.poster?.let { uploadEncodedImage(it) }
    val (server, sealed) = upload(encoded.blob, "video/mp4", SendMessageError::VideoUploadFailed)
    return ChatVideoAttachment(server, sealed.sha256, sealed.key, encoded.width, encoded.height, encoded.durationSeconds, poster)
}

/**
 * Seals [plaintext] under a fresh key and uploads the blob; returns the server that holds it (the
 * descriptor's URL without the hash) and the sealed blob's key and hash.
 */
internal suspend fun SendMessageInteractor.upload(
    plaintext: ByteArray,
    mimeType: String,
    failure: (String) -> SendMessageError,
): Pair<String, ChatImageCrypto.Sealed> {
    val sealed = ChatImageCrypto.seal(plaintext)
    val descriptor = try {
        blossomClient.upload(sealed.blob, mimeType)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw failure(e.message ?: e.javaClass.simpleName)
    }
    if (!descriptor.sha256.equals(sealed.sha256, ignoreCase = true)) throw failure("the server stored other bytes")
    return descriptor.url.substringBeforeLast('/') to sealed
}

/** The largest clip sent: 100 MB. */
private const val MAX_VIDEO_BYTES = 100 * 1024 * 1024
