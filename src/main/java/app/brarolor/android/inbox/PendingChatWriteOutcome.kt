package app.brarolor.android.inbox

/**
 * Write outcome for [PendingChatRecording.record].
 */
enum class PendingChatWriteOutcome {
    /** New row inserted. */
    INSERTED,
    /** A row with this id already existed. */
    ALREADY_PRESENT,
    /** Insert failed. */
    FAILED,
    /** Nothing was recorded, e.g. by [NoopPendingChatRecorder]. */
    NOT_RECORDED,
    NOT_ENCRYPTABLE,
}
