package app.brarolor.android.chats

import app.brarolor.android.group.ChatGroup
import app.brarolor.android.moderation.MessageAuthenticityProof
import app.brarolor.android.moderation.ReportableEvidence

/** Which messages can be reported, and the evidence a report of one discloses. */
object ReportableMessageFactory {
    /** A message from another member of [group] that carries its sender's moderation proof. */
    fun isReportable(message: ChatMessage, group: ChatGroup): Boolean =
        message.direction == MessageDirection.INCOMING && message.moderationProof != null &&
            message.senderBlsPubkeyHex in group.memberProfiles

    /** The evidence of [message] with its image's [plaintext], or null when its proof names no sender. */
    fun make(message: ChatMessage, group: ChatGroup, plaintext: ByteArray?): ReportableEvidence? {
        val proof = message.moderationProof ?: return null
        val sender = MessageAuthenticityProof.decode(proof)?.user ?: return null
        return ReportableEvidence(message.id.toString(), sender, message.body, proof, listOfNotNull(plaintext))
    }
}
