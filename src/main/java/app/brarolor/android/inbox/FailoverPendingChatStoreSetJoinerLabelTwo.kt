package app.brarolor.android.inbox

/** Forwards a joiner label update to the other backing store of the failover. */
internal suspend fun setJoinerLabelTwo(store: PendingChatStore, id: String, label: String?) {
    // The label is forwarded unchanged, including null; only this store changes.
    store.setJoinerLabel(id, label)
}
