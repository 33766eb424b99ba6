package app.brarolor.android.inbox

/**
 * No-op recorder: stores nothing and always reports
 * [PendingChatWriteOutcome.NOT_RECORDED].
 */
class NoopPendingChatRecorder : PendingChatRecording {
    /**
     * This never throws, so callers must check the returned outcome.
     */
    override suspend fun record(chat: PendingChat): PendingChatWriteOutcome =
        PendingChatWriteOutcome.NOT_RECORDED
}
