/*
 * Converts backup snapshots to a byte stream and back. write builds the header from the parts,
 * recording each part's kind byte, size and SHA-256 hex. It then emits the magic, the length
 * prefix, the JSON header, the part bytes and zero padding. read consumes the same layout in that
 * order and checks the magic, the header length and each part's digest. It leaves the trailing
 * padding unread.
 */
package app.brarolor.android.backup

import java.io.InputStream

private const val MAGIC = "ONYMBAK1"
private const val MAGIC_BYTES = 8
private const val LENGTH_PREFIX_BYTES = 4

// Fills the whole buffer or fails if the stream ends first.
internal fun InputStream.readFully(into: ByteArray) {
    // read may return fewer bytes than asked, so off tracks progress until the buffer is full.
    var off = 0
    while (off < into.size) {
        val n = read(into, off, into.size - off)
        // A negative count means end of stream, so truncation surfaces as IncompleteSnapshot
        // instead of a partly filled buffer.
        if (n < 0) throw BackupError.IncompleteSnapshot
        off += n
    }
}

/**
 * The plaintext snapshot format: the magic, a 4-byte big-endian length, the JSON
 * [BackupArchiveHeader], then each entry's bytes in header order, then zero padding up to
 * [BackupPadding.paddedLength].
 */
internal object BackupArchive {
    /**
     * ignoreUnknownKeys lets read accept headers with fields BackupArchiveHeader does not declare.
     */
    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }

    /** Writes [parts] under a header built from the other arguments. */
    fun write(
        out: java.io.OutputStream,
        createdAtEpochSeconds: Long,
        identityCount: Int,
        mediaPolicy: BackupMediaPolicy,
        parts: List<Pair<BackupArchiveEntryKind, ByteArray>>,
    ) {
        val header = BackupArchiveHeader(
            createdAtEpochSeconds = createdAtEpochSeconds,
            identityCount = identityCount,
            contentByteSize = parts.sumOf { it.second.size.toLong() },
            mediaPolicy = mediaPolicy.name,
            entries = parts.map { (kind, bytes) -> BackupArchiveEntry(kind.byte.toInt(), bytes.size.toLong(), sha256Hex(bytes)) },
        )
        val headerBytes = json.encodeToString(BackupArchiveHeader.serializer(), header).toByteArray()
        val data = java.io.DataOutputStream(out)
        data.write(MAGIC.toByteArray())
        data.writeInt(headerBytes.size)
        data.write(headerBytes)
        parts.forEach { data.write(it.second) }
        // The unpadded size, e.g. a 100-byte header with 500 content bytes gives 8 + 4 + 100 + 500
        // = 612, decides how many zero bytes follow.
        val length = MAGIC_BYTES + LENGTH_PREFIX_BYTES + headerBytes.size + header.contentByteSize
        data.write(ByteArray(BackupPadding.paddingCount(length).toInt()))
        data.flush()
    }

    /** Reads an archive; a short stream is [BackupError.IncompleteSnapshot], anything malformed is unreadable. */
    fun read(input: InputStream): Pair<BackupArchiveHeader, List<Pair<BackupArchiveEntryKind, ByteArray>>> {
        val magic = ByteArray(MAGIC_BYTES).also { input.readFully(it) }
        if (String(magic) != MAGIC) throw BackupError.LocalFailure(LocalFailureReason.ArchiveUnreadable)
        val prefix = ByteArray(LENGTH_PREFIX_BYTES).also { input.readFully(it) }
        // ByteBuffer reads big-endian by default, matching DataOutputStream.writeInt in write.
        val headerLength = java.nio.ByteBuffer.wrap(prefix).int
        // Bounds the length before allocating the header buffer.
        if (headerLength <= 0 || headerLength > ObjectHttpLimits.MAX_JSON_RESPONSE_BYTES) {
            throw BackupError.LocalFailure(LocalFailureReason.ArchiveUnreadable)
        }
        val header = try {
            json.decodeFromString(BackupArchiveHeader.serializer(), String(ByteArray(headerLength).also { input.readFully(it) }))
        } catch (_: kotlinx.serialization.SerializationException) {
            throw BackupError.LocalFailure(LocalFailureReason.ArchiveUnreadable)
        }
        // Part bytes follow the header back to back, so they must be read in header order.
        val parts = header.entries.map { entry ->
            val kind = BackupArchiveEntryKind.fromByte(entry.kind.toByte())
                ?: throw BackupError.LocalFailure(LocalFailureReason.ArchiveUnreadable)
            val bytes = ByteArray(entry.length.toInt()).also { input.readFully(it) }
            // A digest that differs from the recorded one rejects the whole archive.
            if (sha256Hex(bytes) != entry.sha256) throw BackupError.LocalFailure(LocalFailureReason.ArchiveUnreadable)
            kind to bytes
        }
        return header to parts
    }

    private fun sha256Hex(bytes: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
