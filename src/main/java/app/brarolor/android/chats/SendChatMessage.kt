package app.brarolor.android.chats

import app.brarolor.android.chain.SepGroupType
import java.util.UUID
import kotlinx.coroutines.coroutineScope

/**
 * Encode + fan out one chat message.
 *
 * Only Tyranny groups are supported; every other group type is rejected
 * with [SendMessageError.UnsupportedGroupType].
 */
suspend fun SendMessageInteractor.send(
    body: String,
    groupId: String,
    replyToMessageId: UUID?,
    media: List<ChatMediaAttachment> = emptyList(),
    voice: ChatVoiceAttachment? = null,
): ChatMessage = coroutineScope {
    // Only an empty string is rejected; whitespace-only bodies pass, and so does a media message's empty one.
    if (body.isEmpty() && media.isEmpty() && voice == null) throw SendMessageError.EmptyBody
    val me = activeIdentity.currentIdentityId.value
        ?: throw SendMessageError.NoIdentityLoaded
    val identity = identitiesFlow.value.firstOrNull { it.id == me }
        ?: throw SendMessageError.NoIdentityLoaded
    val group = groupRepository.findForOwner(me, groupId)
        ?: throw SendMessageError.UnknownGroup
    val myBlsHex = SendMessageInteractor.toHexLowercase(identity.blsPublicKey)
    // Membership is keyed by the lowercase hex of the BLS key, so memberProfiles keys must use the
    // same form.
    if (group.memberProfiles[myBlsHex] == null) {
        throw SendMessageError.SenderNotAMember
    }
    // No else branch, so a new group type fails to compile here until it is handled.
    val variant: ChatMessageVariant = when (group.groupType) {
        SepGroupType.TYRANNY -> ChatMessageVariant.Tyranny(body, media, voice)
        SepGroupType.ANARCHY,
        SepGroupType.ONE_ON_ONE,
        SepGroupType.DEMOCRACY,
        SepGroupType.OLIGARCHY -> throw SendMessageError.UnsupportedGroupType(group.groupType)
    }
    val messageId = idFactory()
    val sentAt = clock()
    // The proof covers the same id and timestamp that go into both the payload and the stored row.
    val proof = moderationProof(group, messageId, sentAt, body)

    val payload = ChatMessagePayload(
        v = 1,
        messageId = messageId,
        groupId = group.groupIdBytes,
        senderBlsPublicKeyHex = myBlsHex,
        sentAtMillis = sentAt,
        replyTo = replyToMessageId,
        variant = variant,
        moderationProof = proof,
    )

    // PENDING row is visible in the list before the
    // network round-trip starts.
    val pending = ChatMessage(
        id = messageId,
        groupId = groupId,
        ownerIdentityIdHex = me,
        senderBlsPubkeyHex = myBlsHex,
        body = body,
        sentAtMillis = sentAt,
        direction = MessageDirection.OUTGOING,
        status = MessageStatus.PENDING,
        replyTo = replyToMessageId,
        groupType = group.groupType,
        moderationProof = proof,
        media = media,
        voiceAttachment = voice,
    )
    messageRepository.append(pending)

    // ---- fan out ---------------------------------------------
    val recipients = recipientInboxKeysFor(group, myBlsHex)
    // An encoding failure marks the row FAILED before rethrowing, so the PENDING row is never left
    // stuck.
    val finalStatus: MessageStatus = try {
        val successCount = fanOut(payload, recipients)
        // Treat "every recipient failed" as FAILED so the user knows
        // the message didn't go anywhere. Partial success stays SENT.
        if (recipients.isNotEmpty() && successCount <= 0) MessageStatus.FAILED else MessageStatus.SENT
    } catch (e: SendMessageInteractor.EncodingException) {
        messageRepository.updateStatus(messageId, me, MessageStatus.FAILED)
        throw SendMessageError.EncodingFailed(e.message ?: e.javaClass.simpleName)
    }
    messageRepository.updateSentStatus(messageId, me, finalStatus)

    // With no recipients, the success count is ignored and the message ends as SENT.
    pending.copy(status = finalStatus)
}
