package app.brarolor.android.backup

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Sealing of a snapshot to its holder: AES-256-GCM under a key from the archive root (nonce ‖
 * ciphertext), bound to the key rotation, so only the recovery phrase's keys open it.
 */
internal object BackupSeal {
    private const val NONCE_BYTES = 12

    fun seal(plain: ByteArray, keyMaterial: BackupKeyMaterial): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also(SecureRandom()::nextBytes)
        return nonce + cipher(Cipher.ENCRYPT_MODE, nonce, keyMaterial).doFinal(plain)
    }

    /** The plaintext; sealed bytes that don't open under [keyMaterial] are [LocalFailureReason.KeyMaterialInvalid]. */
    fun open(sealed: ByteArray, keyMaterial: BackupKeyMaterial): ByteArray = try {
        cipher(Cipher.DECRYPT_MODE, sealed.copyOf(NONCE_BYTES), keyMaterial).doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    } catch (_: java.security.GeneralSecurityException) {
        throw BackupError.LocalFailure(LocalFailureReason.KeyMaterialInvalid)
    }

    private fun cipher(mode: Int, nonce: ByteArray, keyMaterial: BackupKeyMaterial) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        val key = MessageDigest.getInstance("SHA-256").digest(keyMaterial.archiveRoot + "onym:backup:seal".toByteArray())
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        updateAAD("rotation:${keyMaterial.rotation}".toByteArray())
    }
}

internal fun <T> List<T>.encoded(serializer: KSerializer<T>): ByteArray =
    Json.encodeToString(ListSerializer(serializer), this).toByteArray()

/** Writes the device's records into an archive and seals it in [workingDir], ready to upload. */
class BackupComposer(
    private val source: BackupSourceProviding,
    private val mediaPolicy: BackupMediaPolicy,
    private val workingDir: File,
) {
    /** The sealed snapshot's file. */
    suspend fun compose(keyMaterial: BackupKeyMaterial): File {
        val groups = source.groups()
        val messages = groups.flatMap { source.messages(it.groupId, it.ownerIdentityId) }
        val parts = listOf(
            BackupArchiveEntryKind.Groups to groups.encoded(BackupGroupRecord.serializer()),
            BackupArchiveEntryKind.Messages to messages.encoded(BackupMessageRecord.serializer()),
            BackupArchiveEntryKind.Invitations to source.invitations().encoded(BackupInvitationRecord.serializer()),
            BackupArchiveEntryKind.Consents to source.consents().encoded(BackupConsentRecord.serializer()),
        )
        val archive = ByteArrayOutputStream()
        BackupArchive.write(archive, System.currentTimeMillis() / 1000, source.identityCount(), mediaPolicy, parts)
        workingDir.mkdirs()
        return File(workingDir, "snapshot-${System.nanoTime()}.seal").apply {
            writeBytes(BackupSeal.seal(archive.toByteArray(), keyMaterial))
        }
    }
}
