package app.brarolor.android

import app.brarolor.android.chats.SendMessageInteractor
import java.util.UUID

/**
 * Routes a message deletion into [SendMessageInteractor.delete].
 */
internal fun deleteMessageAction(
    sender: SendMessageInteractor,
): suspend (groupId: String, messageId: UUID) -> Unit =
    { gid, id -> sender.delete(gid, id) }
