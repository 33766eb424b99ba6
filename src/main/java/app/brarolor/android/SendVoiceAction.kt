package app.brarolor.android

import app.brarolor.android.chats.SendMessageInteractor

/**
 * Routes a finished voice-memo recording into
 * [SendMessageInteractor.sendVoice].
 */
internal fun sendVoiceAction(
    sender: SendMessageInteractor,
): suspend (
    groupId: String,
    clipBytes: ByteArray,
    durationSeconds: Double,
    amplitudeSamples: List<Int>,
) -> Unit = { gid, bytes, duration, samples ->
    sender.sendVoice(
        groupId = gid,
        clipBytes = bytes,
        durationSeconds = duration,
        amplitudeSamples = samples,
    )
}
