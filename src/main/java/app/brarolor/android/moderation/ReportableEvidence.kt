package app.brarolor.android.moderation

/**
 * What a report discloses of one message: its id, its sender's key reference [accused], its text,
 * the sender's [proof] ([MessageAuthenticityProof] wire bytes) and the plaintext of its [images].
 */
class ReportableEvidence(
    val messageId: String,
    val accused: String,
    val disclosedContent: String,
    val proof: ByteArray,
    val images: List<ByteArray> = emptyList(),
)
