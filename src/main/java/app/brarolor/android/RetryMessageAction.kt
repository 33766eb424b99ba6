package app.brarolor.android

import app.brarolor.android.chats.SendMessageInteractor
import java.util.UUID

/**
 * Exposes [SendMessageInteractor.retry] as a function value through a
 * method reference.
 */
internal fun retryMessageAction(
    sender: SendMessageInteractor,
): suspend (groupId: String, messageId: UUID) -> Unit = sender::retry
