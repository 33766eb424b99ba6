package app.brarolor.android.backup

/**
 * Whether a backup stores only media descriptors or also the media ciphertext.
 */
enum class BackupMediaPolicy {
    DescriptorsOnly,
    /**
     * Backups also carry the media ciphertext, so their size grows with the media stored.
     */
    IncludeCiphertext
}
