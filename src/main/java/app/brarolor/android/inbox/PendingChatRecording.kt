package app.brarolor.android.inbox

/**
 * Records a pending chat and reports how the write went.
 */
interface PendingChatRecording {
    /**
     * A duplicate id yields ALREADY_PRESENT rather than replacing the stored chat.
     */
    suspend fun record(chat: PendingChat): PendingChatWriteOutcome
}
