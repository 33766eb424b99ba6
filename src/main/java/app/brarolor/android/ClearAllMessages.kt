package app.brarolor.android

import app.brarolor.android.chats.MessageRepository

/**
 * Wipes every stored message through [MessageRepository.clearAll].
 */
internal suspend fun clearAllMessages(
    messageRepository: MessageRepository,
) {
    // Any exception from clearAll is not caught here and reaches the caller.
    messageRepository.clearAll()
}
