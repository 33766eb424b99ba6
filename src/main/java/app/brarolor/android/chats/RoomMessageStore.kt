/*
 * Converts ChatMessage to and from PersistedMessage rows and passes each MessageStore call to the
 * DAO, keyed by message id and owning identity. Direction and status are stored as lowercase
 * names, while the group type keeps its exact name. Media and voice notes are stored as JSON, with
 * an empty media list stored as null. Search and ordering by send time run in memory over the rows
 * the DAO returns.
 */
package app.brarolor.android.chats

import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.identity.IdentityId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** [MessageStore] over the Room messages table ([MessageDao]). */
class RoomMessageStore(private val dao: MessageDao) : MessageStore {
    /**
     * The DAO returns -1 when no row was inserted, so false means nothing was written.
     */
    override suspend fun insert(message: ChatMessage): Boolean = dao.insert(message.toPersisted()) != -1L

    /**
     * Rows are re-sorted by the exact sentAtMillis. sortedBy is stable, so messages with equal
     * times keep the DAO's order.
     */
    override suspend fun listForGroup(ownerIdentityId: String, groupId: String): List<ChatMessage> =
        dao.listForOwnerAndGroup(ownerIdentityId, groupId).map { it.toChatMessage() }.sortedBy { it.sentAtMillis }

    override suspend fun findById(id: UUID, ownerIdentityId: String): ChatMessage? =
        dao.findByIdAndOwner(id.toString(), ownerIdentityId)?.toChatMessage()

    override suspend fun latestMessage(ownerIdentityId: String, groupId: String): ChatMessage? =
        dao.latestForOwnerAndGroup(ownerIdentityId, groupId)?.toChatMessage()

    /** Case-insensitive word match over the owner's bodies, newest first. */
    override suspend fun search(ownerIdentityId: String, query: String, limit: Int): List<ChatMessage> =
        dao.listForOwner(ownerIdentityId).asReversed().asSequence()
            .filter { it.body.contains(query, ignoreCase = true) }
            .take(limit).map { it.toChatMessage() }.toList()

    override suspend fun deleteById(id: UUID, ownerIdentityId: String): Int = dao.deleteByIdAndOwner(id.toString(), ownerIdentityId)

    override suspend fun deleteForGroup(groupId: String, ownerIdentityId: String): Int = dao.deleteForGroup(groupId, ownerIdentityId)

    override suspend fun deleteForOwner(ownerIdentityId: String): Int = dao.deleteForOwner(ownerIdentityId)

    override suspend fun deleteAll(): Int = dao.deleteAll()

    /**
     * MessageRepository adds this token to its reload counter to form its changes flow.
     */
    override fun changeToken(): Flow<Int> = dao.observeMessageChangeToken()

    override suspend fun updateStatus(id: UUID, ownerIdentityId: String, status: MessageStatus) {
        dao.updateStatus(id.toString(), ownerIdentityId, status.raw())
    }

    /**
     * The update applies only while the row's status still equals from. Both statuses are compared
     * in their stored lowercase form.
     */
    override suspend fun updateStatusFrom(id: UUID, ownerIdentityId: String, from: MessageStatus, status: MessageStatus) {
        dao.updateStatusFrom(id.toString(), ownerIdentityId, from.raw(), status.raw())
    }

    /**
     * Despite its name, sinceMillis arrives in seconds, because MessageRepository divides by 1000
     * to match timestampSeconds.
     */
    override suspend fun unreadCount(ownerIdentityId: String, groupId: String, sinceMillis: Long): Int =
        dao.unreadCount(ownerIdentityId, groupId, sinceMillis)

    /**
     * Locale.ROOT keeps the case mapping the same on every device locale, for example avoiding
     * Turkish dotless i.
     */
    private fun Enum<*>.raw() = name.lowercase(Locale.ROOT)

    /**
     * timestampSeconds is sentAtMillis floored to seconds, so 1234567 ms is stored as 1234.
     */
    private fun ChatMessage.toPersisted() = PersistedMessage(
        id.toString(), ownerIdentityIdHex.value, groupId, senderBlsPubkeyHex, body, sentAtMillis / 1000, sentAtMillis,
        direction.raw(), status.raw(), replyTo?.toString(), groupType.name, moderationProof,
        media.takeIf { it.isNotEmpty() }?.let { Json.encodeToString(mediaSerializer, it) },
        voiceAttachment?.let { Json.encodeToString(ChatVoiceAttachment.serializer(), it) },
    )

    /**
     * This reverses toPersisted. An unknown raw name makes valueOf throw IllegalArgumentException,
     * and a null media column becomes an empty list.
     */
    private fun PersistedMessage.toChatMessage() = ChatMessage(
        UUID.fromString(id), groupIdHex, IdentityId(ownerIdentityId), senderBlsPubkeyHex, body, sentAtMillis,
        MessageDirection.valueOf(directionRaw.uppercase(Locale.ROOT)), MessageStatus.valueOf(statusRaw.uppercase(Locale.ROOT)),
        replyTo?.let(UUID::fromString), SepGroupType.valueOf(groupTypeRaw), moderationProof,
        mediaJson?.let { Json.decodeFromString(mediaSerializer, it) }.orEmpty(),
        voiceJson?.let { Json.decodeFromString(ChatVoiceAttachment.serializer(), it) },
    )

    /**
     * It is initialised at construction, before any method that uses it can run.
     */
    private val mediaSerializer = ListSerializer(ChatMediaAttachment.serializer())
}
