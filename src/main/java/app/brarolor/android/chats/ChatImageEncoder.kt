package app.brarolor.android.chats

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * Re-encodes a picked photo for sending: decoded, scaled so its longer edge is at most [MAX_EDGE]
 * pixels, and written as JPEG, which also drops the picked file's metadata (location and the like).
 */
object ChatImageEncoder {
    class Encoded(val bytes: ByteArray, val width: Int, val height: Int)

    /** Throws [IllegalArgumentException] for bytes that are no image. */
    fun encode(bytes: ByteArray): Encoded =
        encode(requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "not an image" })

    fun encode(bitmap: Bitmap): Encoded {
        val scale = minOf(1f, MAX_EDGE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else {
            bitmap
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        return Encoded(out.toByteArray(), scaled.width, scaled.height)
    }

    private const val MAX_EDGE = 2048
    private const val QUALITY = 85
}
