/*
 * Header record per part: kind byte, byte length and SHA-256 hex digest.
 */
package app.brarolor.android.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupArchiveEntry(
    val kind: Int,
    val length: Long,
    val sha256: String,
)
