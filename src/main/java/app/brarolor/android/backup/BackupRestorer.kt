/*
 * Opens a sealed snapshot with the holder's key material, reads the archive's parts and hands each
 * part, decoded as a JSON list of its record kind, to the sink, tallying per kind what landed and
 * what was unreadable into a summary. A seal that won't open or a part that won't decode throws a
 * LocalFailure and ends the restore, while parts already passed to the sink stay restored.
 */
package app.brarolor.android.backup

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Opens a downloaded snapshot with the holder's keys and hands its records to the [sink]. */
class BackupRestorer(private val sink: BackupSinkProviding) {
    /** Restores [sealedEnvelope], the snapshot [reference]; counts what landed and what was skipped per kind. */
    suspend fun restore(
        sealedEnvelope: File,
        reference: SnapshotReference,
        keyMaterial: BackupKeyMaterial,
        workingDir: File,
    ): BackupRestoreSummary {
        // BackupSeal.open throws KeyMaterialInvalid before anything reaches the sink when the keys
        // don't match; the archive's header is discarded.
        val (_, parts) = BackupArchive.read(BackupSeal.open(sealedEnvelope.readBytes(), keyMaterial).inputStream())
        val landed = mutableMapOf<BackupArchiveEntryKind, Int>()
        val skipped = mutableMapOf<String, Int>()
        // Landed counts add up per kind; a kind appears in skipped only once it has an unreadable
        // record, keyed by its enum name.
        fun count(kind: BackupArchiveEntryKind, outcome: BackupSinkOutcome) {
            landed[kind] = (landed[kind] ?: 0) + outcome.landed
            if (outcome.unreadable > 0) skipped[kind.name] = (skipped[kind.name] ?: 0) + outcome.unreadable
        }
        // The archive holds groups before messages, so each message lands in a group already there.
        for ((kind, bytes) in parts) {
            when (kind) {
                BackupArchiveEntryKind.Groups -> count(kind, sink.restoreGroups(bytes.decoded(BackupGroupRecord.serializer())))
                BackupArchiveEntryKind.Messages -> count(kind, sink.restoreMessages(bytes.decoded(BackupMessageRecord.serializer())))
                BackupArchiveEntryKind.Invitations -> count(kind, sink.restoreInvitations(bytes.decoded(BackupInvitationRecord.serializer())))
                BackupArchiveEntryKind.Consents -> count(kind, sink.restoreConsents(bytes.decoded(BackupConsentRecord.serializer())))
                // Blob records are restored one by one, and each is counted as one landed and none
                // unreadable.
                BackupArchiveEntryKind.BlobCiphertext -> bytes.decoded(BackupBlobRecord.serializer()).forEach {
                    sink.restoreBlob(it)
                    count(kind, BackupSinkOutcome(landed = 1, unreadable = 0))
                }
            }
        }
        // A kind missing from the archive reports zero.
        return BackupRestoreSummary(
            groups = landed[BackupArchiveEntryKind.Groups] ?: 0,
            messages = landed[BackupArchiveEntryKind.Messages] ?: 0,
            invitations = landed[BackupArchiveEntryKind.Invitations] ?: 0,
            consents = landed[BackupArchiveEntryKind.Consents] ?: 0,
            blobs = landed[BackupArchiveEntryKind.BlobCiphertext] ?: 0,
            skipped = skipped,
            unresolvedBlobs = emptyList(),
        )
    }

    /**
     * Any SerializationException becomes ArchiveUnreadable, so one malformed part aborts the whole
     * restore instead of being counted as skipped.
     */
    private fun <T> ByteArray.decoded(serializer: KSerializer<T>): List<T> = try {
        Json.decodeFromString(ListSerializer(serializer), String(this))
    } catch (_: kotlinx.serialization.SerializationException) {
        throw BackupError.LocalFailure(LocalFailureReason.ArchiveUnreadable)
    }
}
