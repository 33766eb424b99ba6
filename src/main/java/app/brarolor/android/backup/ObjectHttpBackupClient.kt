package app.brarolor.android.backup

import java.io.ByteArrayOutputStream
import java.io.InputStream
import okhttp3.MediaType.Companion.toMediaType

private val JSON_MEDIA_TYPE = "application/json".toMediaType()
private val OCTET_STREAM_MEDIA_TYPE = "application/octet-stream".toMediaType()

/** Reads up to [n] bytes; returns fewer only at end of stream. */
private fun InputStream.readNBytesCompat(n: Long): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    var remaining = n
    while (remaining > 0) {
        // minOf caps each read at the buffer size, so toInt cannot overflow. For example,
        // n=100,000 reads 65,536 and then 34,464.
        val read = read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
        // Stops at end of stream and returns the bytes read so far.
        if (read < 0) break
        out.write(buffer, 0, read)
        remaining -= read
    }
    return out.toByteArray()
}
