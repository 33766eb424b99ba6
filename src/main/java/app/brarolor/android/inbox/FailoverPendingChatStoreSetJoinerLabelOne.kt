package app.brarolor.android.inbox

/** Forwards a joiner label update to one of the failover's backing stores. */
internal suspend fun setJoinerLabelOne(store: PendingChatStore, id: String, label: String?) {
    // The label is forwarded unchanged, including null; only this store changes.
    store.setJoinerLabel(id, label)
}
