package app.brarolor.android.backup

import java.io.InputStream

private const val MAGIC = "ONYMBAK1"
private const val MAGIC_BYTES = 8
private const val LENGTH_PREFIX_BYTES = 4

// Fills the whole buffer or fails if the stream ends first.
internal fun InputStream.readFully(into: ByteArray) {
    var off = 0
    while (off < into.size) {
        // read may return fewer bytes than requested, so keep looping until full.
        val n = read(into, off, into.size - off)
        if (n < 0) throw BackupError.IncompleteSnapshot
        off += n
    }
}
