package app.brarolor.android.inbox

/** Send a confirmed join for the shown chat through [sendConfirmedJoin]. */
internal suspend fun sendConfirmedJoinShown(
    model: PendingChatsViewModel,
    shown: PendingChat,
    trimmed: String,
    confirmation: PendingChatsViewModel.JoinConfirmation,
) {
    // Identical to sendConfirmedJoinOf except that the argument is named shown.
    sendConfirmedJoin(model, shown, trimmed, confirmation)
}
