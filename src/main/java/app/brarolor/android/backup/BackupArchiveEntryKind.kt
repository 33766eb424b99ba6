/*
 * Tags each archive part; fromByte maps a stored byte back, or returns null for unknown values.
 */
package app.brarolor.android.backup

enum class BackupArchiveEntryKind(val byte: Byte) {
    Groups(1),
    Messages(2),
    Invitations(3),
    Consents(4),
    BlobCiphertext(5);

    companion object {
        fun fromByte(value: Byte): BackupArchiveEntryKind? = entries.firstOrNull { it.byte == value }
    }
}
