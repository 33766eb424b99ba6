/*
 * Groups backup secrets: archive root bytes, Ed25519 signing and X25519 key-agreement private
 * keys, plus an integer rotation.
 */
package app.brarolor.android.backup

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

class BackupKeyMaterial(
    val archiveRoot: ByteArray,
    val accessSigningKey: Ed25519PrivateKeyParameters,
    val accessAgreementKey: X25519PrivateKeyParameters,
    val rotation: Int
)
