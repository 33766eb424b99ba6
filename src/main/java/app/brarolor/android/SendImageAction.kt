package app.brarolor.android

import app.brarolor.android.chats.SendMessageInteractor

/**
 * Routes picked image bytes into [SendMessageInteractor.sendImage].
 */
internal fun sendImageAction(
    sender: SendMessageInteractor,
): suspend (groupId: String, imageBytes: ByteArray) -> Unit =
    { gid, data -> sender.sendImage(gid, data) }
