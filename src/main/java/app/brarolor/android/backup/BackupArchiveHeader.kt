/*
 * JSON header written before the part bytes; archiveVersion falls back to 1 when absent on decode.
 */
package app.brarolor.android.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupArchiveHeader(
    val archiveVersion: Int = 1,
    val createdAtEpochSeconds: Long,
    val identityCount: Int,
    val contentByteSize: Long,
    val mediaPolicy: String,
    val entries: List<BackupArchiveEntry>,
)
