package app.brarolor.android.inbox

/** Forwards a rules update to one of the failover's backing stores. */
internal suspend fun setRulesOne(store: PendingChatStore, id: String, rules: String) {
    // Only this store is updated; the rules string goes through unchanged.
    store.setRules(id, rules)
}
