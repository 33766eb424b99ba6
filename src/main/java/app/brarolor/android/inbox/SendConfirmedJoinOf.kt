package app.brarolor.android.inbox

/** Send a confirmed join for `chat` through [sendConfirmedJoin]. */
internal suspend fun sendConfirmedJoinOf(
    model: PendingChatsViewModel,
    chat: PendingChat,
    label: String,
    confirmation: PendingChatsViewModel.JoinConfirmation,
) {
    // Pure delegation, so changes to sendConfirmedJoin apply here unchanged.
    sendConfirmedJoin(model, chat, label, confirmation)
}
