package app.brarolor.android.chats

import android.net.Uri
import app.brarolor.android.group.ChatGroup
import app.brarolor.android.group.GroupRepository
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.transport.InboxTransport
import app.brarolor.android.transport.TransportInboxId
import app.brarolor.android.transport.blossom.BlossomClient
import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import app.brarolor.android.transport.blossom.DynamicBaseUrlBlossomClient
import app.brarolor.android.transport.blossom.OkHttpBlossomClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Sends the active identity's chat messages ([send]), and retries and deletes them: each payload
 * is sealed to every other member's inbox key and published to that member's inbox.
 */
class SendMessageInteractor(
    val activeIdentity: IdentityRepository,
    val identitiesFlow: StateFlow<List<IdentitySummary>>,
    val groupRepository: GroupRepository,
    val messageRepository: MessageRepository,
    private val transport: InboxTransport,
    val idFactory: () -> UUID = UUID::randomUUID,
    val clock: () -> Long = System::currentTimeMillis,
    /** Moderation's proof for a message; none while the moderation part is absent. */
    val moderationProof: suspend (ChatGroup, UUID, Long, String) -> ByteArray? = { _, _, _, _ -> null },
    /** The media server that photos, videos and voice notes are uploaded to. */
    val blossomClient: BlossomClient = DynamicBaseUrlBlossomClient({ BlossomServerEndpoint.onymOfficial.url }, ::OkHttpBlossomClient),
    val encodeImage: (ByteArray) -> ChatImageEncoder.Encoded = ChatImageEncodeReference(ChatImageEncoder),
    /** Reads a picked video for sending; null when it can't. */
    val encodeVideo: suspend (Uri) -> ChatVideoEncoder.Encoded? = { null },
) {
    /** The inbox keys of the group's members other than [myBlsHex]. */
    fun recipientInboxKeysFor(group: ChatGroup, myBlsHex: String): List<ByteArray> =
        group.memberProfiles.filterKeys { it != myBlsHex }.values.map { it.inboxPublicKey }

    /** Seals [payload] to each of [recipients] and publishes it; returns how many relays took it. */
    suspend fun fanOut(payload: ChatMessagePayload, recipients: List<ByteArray>): Int {
        val owner = activeIdentity.currentIdentityId.value ?: return 0
        val bytes = try {
            Json.encodeToString(ChatMessagePayload.serializer(), payload).toByteArray()
        } catch (e: SerializationException) {
            throw EncodingException(e.message)
        }
        return publishSealed(activeIdentity, transport, owner, bytes, recipients)
    }

    /** Sends a FAILED (or any) outgoing message of the active identity again, under its id. */
    suspend fun retry(groupId: String, messageId: UUID) {
        val me = activeIdentity.currentIdentityId.value ?: throw SendMessageError.NoIdentityLoaded
        val message = messageRepository.find(messageId, me) ?: return
        val group = groupRepository.findForOwner(me, groupId) ?: throw SendMessageError.UnknownGroup
        messageRepository.updateStatus(messageId, me, MessageStatus.PENDING)
        val payload = ChatMessagePayload(
            1, message.id, group.groupIdBytes, message.senderBlsPubkeyHex, message.sentAtMillis, message.replyTo,
            ChatMessageVariant.Tyranny(message.body, message.media, message.voiceAttachment), message.moderationProof,
        )
        val recipients = recipientInboxKeysFor(group, message.senderBlsPubkeyHex)
        val sent = fanOut(payload, recipients)
        messageRepository.updateSentStatus(messageId, me, if (recipients.isNotEmpty() && sent <= 0) MessageStatus.FAILED else MessageStatus.SENT)
    }

    /** Sends one photo: re-encoded, sealed, uploaded, then the message that references it. */
    suspend fun sendImage(groupId: String, imageBytes: ByteArray): ChatMessage =
        sendAlbum(groupId, listOf(ChatMediaSource.Image(imageBytes)))

    /** Sends picked photos and videos as one message, an album when there are several. */
    suspend fun sendAlbum(groupId: String, sources: List<ChatMediaSource>): ChatMessage {
        val media = sources.map { source ->
            when (source) {
                is ChatMediaSource.Image -> uploadImage(source.bytes)
                is ChatMediaSource.Video -> uploadVideo(source.uri)
            }
        }
        return send("", groupId, null, media = media)
    }

    /** Sends one picked video, with its poster frame. */
    suspend fun sendVideo(groupId: String, videoUri: Uri): ChatMessage =
        send("", groupId, null, media = listOf(uploadVideo(videoUri)))

    /** Sends a recorded voice note with its length and waveform. */
    suspend fun sendVoice(
        groupId: String,
        clipBytes: ByteArray,
        durationSeconds: Double,
        amplitudeSamples: List<Int>,
    ): ChatMessage {
        val (server, sealed) = upload(clipBytes, "audio/mp4", SendMessageError::ImageUploadFailed)
        return send("", groupId, null, voice = ChatVoiceAttachment(server, sealed.sha256, sealed.key, durationSeconds, amplitudeSamples))
    }

    /** Removes a message from the active identity's thread. */
    suspend fun delete(groupId: String, messageId: UUID) {
        activeIdentity.currentIdentityId.value?.let { messageRepository.delete(messageId, it) }
    }

    /** The payload could not be encoded. */
    class EncodingException(message: String?) : Exception(message)

    companion object {
        fun toHexLowercase(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        /**
         * Seals [bytes] as [owner] to each recipient inbox key and publishes it to that key's inbox;
         * returns how many recipients a relay took it for.
         */
        internal suspend fun publishSealed(
            identities: IdentityRepository,
            transport: InboxTransport,
            owner: IdentityId,
            bytes: ByteArray,
            recipients: List<ByteArray>,
        ): Int = recipients.count { key ->
            try {
                val sealed = identities.sealInvitationAs(owner, key, bytes)
                transport.publish(TransportInboxId(IdentityRepository.inboxTag(key)), sealed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                false
            }
        }
    }
}
