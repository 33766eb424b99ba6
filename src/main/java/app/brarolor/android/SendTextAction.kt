package app.brarolor.android

import app.brarolor.android.chats.SendMessageInteractor
import java.util.UUID

/**
 * Closes over [SendMessageInteractor.send] for the composer send path:
 * (groupId, body, replyToMessageId?).
 */
internal fun sendTextAction(
    sender: SendMessageInteractor,
): suspend (groupId: String, body: String, replyTo: UUID?) -> Unit = { gid, body, replyTo ->
    sender.send(gid, body, replyTo = replyTo)
}
