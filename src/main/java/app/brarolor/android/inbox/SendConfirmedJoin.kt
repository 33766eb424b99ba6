package app.brarolor.android.inbox

/**
 * Send the confirmed join for `chat` with `trimmed`, forwarding the
 * confirmation's rules.
 */
internal suspend fun sendConfirmedJoin(
    model: PendingChatsViewModel,
    chat: PendingChat,
    trimmed: String,
    confirmation: PendingChatsViewModel.JoinConfirmation,
) {
    // Only the confirmation's rules are forwarded; its other fields go unused.
    model.send(chat, trimmed, confirmation.rules)
}
