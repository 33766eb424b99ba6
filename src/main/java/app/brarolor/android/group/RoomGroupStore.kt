/*
 * Maps each ChatGroup to a Room row and back. All other group fields are sealed by a StorageSealer
 * under [storageKey] before they are written and opened again on every read; id, owner, creation
 * time, epoch, tier, type, published flag and last-read time stay plain, and the dao filters on id
 * and owner. The members and profiles are first turned into JSON and then sealed like the other
 * text.
 */
package app.brarolor.android.group

import app.brarolor.android.chain.GovernanceMember
import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.chain.SepTier
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * [GroupStore] over the Room groups table. The group's fields are kept sealed with AES-256-GCM
 * under [storageKey] (nonce ‖ ciphertext), the members and profiles as JSON.
 */
class RoomGroupStore(private val dao: GroupDao, private val storageKey: ByteArray) : GroupStore {
    /**
     * Every row read is opened, so a row sealed under another key makes the whole list call throw.
     */
    override suspend fun list(): List<ChatGroup> = dao.list().map { it.open() }

    override suspend fun listForOwner(ownerIdentityId: String): List<ChatGroup> = dao.listForOwner(ownerIdentityId).map { it.open() }

    /** True when the group was new. */
    override suspend fun insertOrUpdate(group: ChatGroup): Boolean {
        // Whether the row is new comes from a lookup by id and owner, which picks insert or
        // update.
        val isNew = dao.findByIdAndOwner(group.id, group.ownerIdentityId) == null
        if (isNew) dao.insert(group.seal()) else dao.update(group.seal())
        return isNew
    }

    override suspend fun delete(id: String, ownerIdentityId: String) {
        dao.delete(id, ownerIdentityId)
    }

    override suspend fun deleteForOwner(ownerIdentityId: String): Int = dao.deleteForOwner(ownerIdentityId)

    override suspend fun markPublished(id: String, ownerIdentityId: String, commitment: ByteArray) {
        // The commitment is sealed in the same way as in seal(), so open() reads it back.
        dao.markPublishedWithCommitment(id, ownerIdentityId, seal(commitment))
    }

    override suspend fun markRead(id: String, ownerIdentityId: String, lastReadAtMillis: Long) {
        dao.markRead(id, ownerIdentityId, lastReadAtMillis)
    }

    private val sealer = StorageSealer(storageKey)

    private fun seal(plain: ByteArray): ByteArray = sealer.seal(plain)

    private fun open(sealed: ByteArray): ByteArray = sealer.open(sealed)

    private fun seal(text: String) = seal(text.toByteArray())

    private fun openText(sealed: ByteArray) = String(open(sealed))

    /**
     * The arguments are positional and must follow PersistedGroup's constructor order. The ULong
     * epoch goes in as a Long and comes back through toULong, so a value such as 2^63 is stored as
     * Long.MIN_VALUE and read back unchanged.
     */
    private fun ChatGroup.seal() = PersistedGroup(
        id, createdAt, epoch.toLong(), tier.raw, groupType.name, isPublishedOnChain, ownerIdentityId,
        seal(name), seal(groupSecret), seal(Json.encodeToString(membersSerializer, members)), seal(salt),
        commitment?.let(::seal), adminPubkeyHex?.let(::seal), seal(Json.encodeToString(profilesSerializer, memberProfiles)),
        adminEd25519PubkeyHex?.let(::seal), avatar?.let(::seal), lastReadAtMillis, invitationMessage?.let(::seal),
    )

    /**
     * A null profiles column reads back as an empty map. valueOf throws for a type name it does
     * not know.
     */
    private fun PersistedGroup.open() = ChatGroup(
        id = id,
        ownerIdentityId = ownerIdentityId,
        name = openText(encryptedName),
        groupType = SepGroupType.valueOf(groupTypeRaw),
        createdAt = createdAt,
        epoch = epoch.toULong(),
        tier = SepTier.fromRaw(tierRaw),
        members = Json.decodeFromString(membersSerializer, openText(encryptedMembersJson)),
        memberProfiles = encryptedMemberProfilesJson?.let { Json.decodeFromString(profilesSerializer, openText(it)) }.orEmpty(),
        groupSecret = open(encryptedGroupSecret),
        salt = open(encryptedSalt),
        commitment = encryptedCommitment?.let(::open),
        isPublishedOnChain = isPublishedOnChain,
        adminPubkeyHex = encryptedAdminPubkeyHex?.let(::openText),
        adminEd25519PubkeyHex = encryptedAdminEd25519PubkeyHex?.let(::openText),
        avatar = encryptedAvatar?.let(::open),
        invitationMessage = encryptedInvitationMessage?.let(::openText),
        lastReadAtMillis = lastReadAtMillis,
    )

    private companion object {
        // Both serializers are shared by seal() and open(), so the JSON they write and read has
        // one shape.
        val membersSerializer = ListSerializer(GovernanceMember.serializer())
        val profilesSerializer = MapSerializer(String.serializer(), MemberProfile.serializer())
    }
}
