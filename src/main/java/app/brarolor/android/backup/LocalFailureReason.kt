package app.brarolor.android.backup

/** Reason for a local backup failure. */
enum class LocalFailureReason {
    NoRecoveryPhrase,
    SealedBytesUnavailable,
    ArchiveUnreadable,
    IneligibleContent,
    KeyMaterialInvalid,
    ArchiveWriterFinished,
    RestoreInterrupted,
    /** Durable local state is corrupt or unavailable. Load failures of persisted state always map to it. */
    StateUnreadable,
    InvalidUploadGrant,
}
