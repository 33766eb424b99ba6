package app.brarolor.android

import app.brarolor.android.chats.SendMessageInteractor
import app.brarolor.android.chats.send
import java.util.UUID

/**
 * Closes over [SendMessageInteractor.send] for the composer send path:
 * (groupId, body, replyToMessageId?).
 */
internal fun sendTextAction(
    sender: SendMessageInteractor,
): suspend (groupId: String, body: String, replyTo: UUID?) -> Unit = { gid, body, replyTo ->
    sender.send(body, gid, replyToMessageId = replyTo)
}
