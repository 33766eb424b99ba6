package app.brarolor.android.inbox

/** Forwards a status update to the other backing store of the failover. */
internal suspend fun setStatusTwo(
    store: PendingChatStore,
    id: String,
    status: PendingChat.Status,
) {
    // Only this store gets the status; the other store is untouched here.
    store.setStatus(id, status)
}
