package app.brarolor.android

import android.net.Uri
import app.brarolor.android.chats.SendMessageInteractor

/**
 * Routes a picked video URI into [SendMessageInteractor.sendVideo].
 */
internal fun sendVideoAction(
    sender: SendMessageInteractor,
): suspend (groupId: String, videoUri: Uri) -> Unit =
    { gid, uri -> sender.sendVideo(gid, uri) }
