package app.brarolor.android.chats

/** Direction relative to the local user. */
enum class MessageDirection {
    /**
     * unreadCount's SQL matches directionRaw = 'incoming', so the stored string must stay in step.
     */
    INCOMING,

    OUTGOING,
}
