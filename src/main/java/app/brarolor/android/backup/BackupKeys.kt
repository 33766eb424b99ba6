package app.brarolor.android.backup

import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/** Derives a vendor's backup keys from the recovery seed, scoped by the vendor's component id. */
object BackupKeys {
    /** Info prefix every backup key uses; the identity layer derives only keys under it. */
    private const val INFO_PREFIX = "onym:backup:"

    /** The archive root and access keys for [componentId] at [rotation]. */
    suspend fun material(seed: BackupSeedDeriving, componentId: String, rotation: Int = 0): BackupKeyMaterial {
        val (root, signing, agreement) = seed.deriveSeedScopedKeys(
            listOf("archive", "access-signing", "access-agreement").map { "$INFO_PREFIX$componentId:$rotation:$it" },
        )
        return BackupKeyMaterial(
            archiveRoot = root,
            accessSigningKey = Ed25519PrivateKeyParameters(signing, 0),
            accessAgreementKey = X25519PrivateKeyParameters(agreement, 0),
            rotation = rotation,
        )
    }

    /** The vendor-side holder: hex SHA-256 of the encoded public access signing key. */
    fun holderReference(accessPublicKey: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(accessPublicKey).joinToString("") { "%02x".format(it) }
}
