/*
 * Writes decoded backup records back into the app's local stores during a restore. AppBackupSink
 * maps each record kind onto its store's type and passes it through land, which runs the store
 * call for each record, catches any failure, and counts landed against unreadable records. Blobs
 * skip that count and go to BackupSink, which hands writeBlob the directory, the record's sha256
 * and its ciphertext.
 */
package app.brarolor.android.backup

import app.brarolor.android.chats.ChatMessage
import app.brarolor.android.chats.MessageStore
import app.brarolor.android.foundation.PinnedConsentRecord
import app.brarolor.android.foundation.PinnedConsentStore
import app.brarolor.android.group.ChatGroup
import app.brarolor.android.group.GroupStore
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.persistence.InvitationStore
import app.brarolor.android.persistence.StoredInvitation
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

/** Puts restored media blobs back under [blobDir], one file a blob named by its SHA-256. */
class BackupSink(private val blobDir: File) {
    suspend fun write(record: BackupBlobRecord) {
        // mkdirs runs before each write, so a missing blob directory is recreated first.
        blobDir.mkdirs()
        writeBlob(blobDir, record.sha256, record.ciphertext)
    }
}

/** [BackupSinkProviding] into the app's group, message, invitation and consent stores. */
class AppBackupSink(
    private val groups: GroupStore,
    private val messages: MessageStore,
    private val invitations: InvitationStore,
    private val consents: PinnedConsentStore,
    private val blobWriter: BackupSink,
) : BackupSinkProviding {
    override suspend fun restoreGroups(records: List<BackupGroupRecord>): BackupSinkOutcome = land(records) {
        // The whole group is decoded from membersJson, so a malformed string throws and counts as
        // unreadable.
        groups.insertOrUpdate(Json.decodeFromString(ChatGroup.serializer(), it.membersJson))
    }

    override suspend fun restoreMessages(records: List<BackupMessageRecord>): BackupSinkOutcome = land(records) {
        // UUID.fromString throws on a malformed id or replyTo, so that message counts as
        // unreadable. A null replyTo stays null.
        messages.insert(
            ChatMessage(
                UUID.fromString(it.id), it.groupId, IdentityId(it.ownerIdentityId), it.senderBlsPubkeyHex, it.body,
                it.sentAtMillis, it.direction, it.status, it.replyTo?.let(UUID::fromString), it.groupType,
            ),
        )
    }

    override suspend fun restoreConsents(records: List<BackupConsentRecord>): BackupSinkOutcome = land(records) {
        consents.pin(PinnedConsentRecord(it.componentId, it.seatType, it.manifestDigest, it.manifestJson, it.acceptedAt))
    }

    override suspend fun restoreInvitations(records: List<BackupInvitationRecord>): BackupSinkOutcome = land(records) {
        invitations.put(StoredInvitation(it.invitationId, it.groupId, it.ownerIdentityId, it.payloadJson))
    }

    override suspend fun restoreBlob(record: BackupBlobRecord) = blobWriter.write(record)

    // Each record that can't be read or stored counts as unreadable; the others land.
    private suspend fun <T> land(records: List<T>, store: suspend (T) -> Unit): BackupSinkOutcome {
        // With 5 records and 2 failing store calls, this gives landed 3 and unreadable 2. An empty
        // list gives 0 and 0.
        val landed = records.count { runCatching { store(it) }.isSuccess }
        return BackupSinkOutcome(landed = landed, unreadable = records.size - landed)
    }
}
