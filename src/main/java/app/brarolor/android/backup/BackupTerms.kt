package app.brarolor.android.backup

import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A vendor's terms document. [termsId] is not read from the document: it is the `sha256:`
 * digest of the bytes as served, so it can be checked against the manifest's declared digest.
 */
data class BackupTerms(
    val termsId: String,
    val jurisdictions: List<String>,
    val retentionDays: Int,
    val maximumRetainedSnapshots: Int,
    val subProcessors: List<String>,
) {
    @Serializable
    private data class Document(
        val jurisdictions: List<String> = emptyList(),
        val retentionDays: Int,
        val maximumRetainedSnapshots: Int,
        val subProcessors: List<String> = emptyList(),
    )

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Decodes served terms [bytes], naming them by their digest. */
        fun decode(bytes: ByteArray): BackupTerms {
            val doc = json.decodeFromString(Document.serializer(), String(bytes))
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            return BackupTerms("sha256:$digest", doc.jurisdictions, doc.retentionDays, doc.maximumRetainedSnapshots, doc.subProcessors)
        }
    }
}
