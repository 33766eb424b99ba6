package app.brarolor.android

import app.brarolor.android.chats.ChatMediaSource
import app.brarolor.android.chats.SendMessageInteractor

/**
 * Routes a multi-picked list of [ChatMediaSource]s into
 * [SendMessageInteractor.sendAlbum].
 */
internal fun sendAlbumAction(
    sender: SendMessageInteractor,
): suspend (groupId: String, sources: List<ChatMediaSource>) -> Unit =
    { gid, sources -> sender.sendAlbum(gid, sources) }
