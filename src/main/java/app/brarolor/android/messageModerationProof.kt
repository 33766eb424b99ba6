package app.brarolor.android

import app.brarolor.android.group.ChatGroup
import app.brarolor.android.moderation.MessageAuthenticityProof
import app.brarolor.android.moderation.ModerationSigner
import app.brarolor.android.moderation.sha256Hex
import java.util.Base64
import java.util.UUID

/**
 * [app.brarolor.android.chats.SendMessageInteractor]'s moderation proof: the sender's
 * [MessageAuthenticityProof] of each message's id, time and text, signed by [signer].
 */
internal fun messageModerationProof(signer: ModerationSigner): suspend (ChatGroup, UUID, Long, String) -> ByteArray? =
    { _, messageId, sentAt, body ->
        val unsigned = MessageAuthenticityProof(
            user = signer.userKeyId(), messageId = messageId.toString(), sentAtMillis = sentAt,
            contentDigest = sha256Hex(body.encodeToByteArray()),
        )
        unsigned.copy(signature = Base64.getEncoder().encodeToString(signer.sign(unsigned.signingBytes()))).wireBytes()
    }
