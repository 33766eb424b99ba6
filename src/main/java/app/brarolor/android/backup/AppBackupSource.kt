package app.brarolor.android.backup

import app.brarolor.android.chats.MessageStore
import app.brarolor.android.foundation.PinnedConsentStore
import app.brarolor.android.group.ChatGroup
import app.brarolor.android.group.GroupStore
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.persistence.InvitationStore
import app.brarolor.android.transport.blossom.BlossomClient
import kotlinx.serialization.json.Json

/** The device's own figures a backup's header carries: how many identities it holds. */
class BackupSource(private val identityRepository: IdentityRepository) {
    suspend fun identityCount(): Int = identityCount(identityRepository)
}

/** [BackupSourceProviding] over the app's group, message, invitation and consent stores and its media client. */
class AppBackupSource(
    private val groups: GroupStore,
    private val messages: MessageStore,
    private val invitations: InvitationStore,
    private val consents: PinnedConsentStore,
    private val blossom: BlossomClient,
    private val headerFigures: BackupSource,
) : BackupSourceProviding {
    /** Each group whole, its members with the rest of what taking part in it again needs, in `membersJson`. */
    override suspend fun groups(): List<BackupGroupRecord> = groups.list().map { group ->
        BackupGroupRecord(
            groupId = group.id,
            ownerIdentityId = group.ownerIdentityId,
            membersJson = Json.encodeToString(ChatGroup.serializer(), group),
            createdAtEpochSeconds = group.createdAt,
            displayName = group.name,
        )
    }

    override suspend fun messages(groupId: String, ownerIdentityId: String): List<BackupMessageRecord> =
        messages.listForGroup(ownerIdentityId, groupId).map {
            BackupMessageRecord(
                it.id.toString(), it.groupId, it.ownerIdentityIdHex.value, it.senderBlsPubkeyHex, it.body,
                it.sentAtMillis, it.direction, it.status, it.replyTo?.toString(), it.groupType,
            )
        }

    override suspend fun consents(): List<BackupConsentRecord> = consents.all().map {
        BackupConsentRecord(it.componentId, it.seatType, it.manifestDigest, it.manifestJson, it.acceptedAt)
    }

    override suspend fun invitations(): List<BackupInvitationRecord> = invitations.list().map {
        BackupInvitationRecord(it.invitationId, it.groupId, it.ownerIdentityId, it.payloadJson)
    }

    /** The ciphertext as the media server holds it; one it can't serve is unavailable. */
    override suspend fun blobCiphertext(sha256: String): BackupBlobAvailability =
        runCatching { blossom.download(sha256) }.fold({ BackupBlobAvailability.Available(it) }, { BackupBlobAvailability.Unavailable })

    override suspend fun identityCount(): Int = headerFigures.identityCount()
}
