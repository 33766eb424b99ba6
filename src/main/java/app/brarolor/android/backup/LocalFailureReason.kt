package app.brarolor.android.backup

/** Reason for a local backup failure. */
enum class LocalFailureReason {
    /**
     * Load failures of persisted state always map to StateUnreadable.
     */
    NoRecoveryPhrase,
    SealedBytesUnavailable,
    ArchiveUnreadable,
    IneligibleContent,
    KeyMaterialInvalid,
    ArchiveWriterFinished,
    RestoreInterrupted,
    /** Durable local state is corrupt or unavailable. */
    StateUnreadable,
    InvalidUploadGrant,
}
