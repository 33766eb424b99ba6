package app.brarolor.android.inbox

/** Forwards a status update to one of the failover's backing stores. */
internal suspend fun setStatusOne(
    store: PendingChatStore,
    id: String,
    status: PendingChat.Status,
) {
    // Only this store gets the status; the other store is untouched here.
    store.setStatus(id, status)
}
