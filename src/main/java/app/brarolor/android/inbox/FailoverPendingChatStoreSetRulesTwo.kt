package app.brarolor.android.inbox

/** Forwards a rules update to the other backing store of the failover. */
internal suspend fun setRulesTwo(store: PendingChatStore, id: String, rules: String) {
    // Only this store is updated; the rules string goes through unchanged.
    store.setRules(id, rules)
}
