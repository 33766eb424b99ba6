package app.brarolor.android.inbox

/**
 * Send the confirmed join for `chat` with `label`, forwarding the
 * confirmation's rules.
 */
internal suspend fun sendConfirmedJoin(
    model: PendingChatsViewModel,
    chat: PendingChat,
    label: String,
    confirmation: PendingChatsViewModel.JoinConfirmation,
) {
    // Only the confirmation's rules are forwarded; its other fields go unused.
    model.send(chat, label, confirmation.rules)
}
